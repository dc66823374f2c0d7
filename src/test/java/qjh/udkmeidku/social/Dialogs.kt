package qjh.udkmeidku.social

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import qjh.udkmeidku.AppRun

/** Long-presses [view] and picks [item] from the context menu it shows. */
fun AppRun.contextMenu(view: View, item: String) {
    view.performLongClick()
    idle()
    val list = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
    val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
    list.performItemClick(null, index, 0)
    idle()
}

/** Clicks a button of the dialog shown last (the app uses both AlertDialog classes). */
fun AppRun.button(which: Int) {
    when (val dialog = ShadowDialog.getLatestDialog()) {
        is AlertDialog -> dialog.getButton(which).performClick()
        is android.app.AlertDialog -> dialog.getButton(which).performClick()
    }
    idle()
}

/** All views under [root], depth first. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
