package qjh.udkmeidku

/**
 * What MessageSwipeController does with a swiped row; position is the row's adapter position.
 */
abstract class SwipeControllerActions {
    abstract fun showReplyUI(position: Int)
}
