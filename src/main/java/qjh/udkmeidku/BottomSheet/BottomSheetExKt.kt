package qjh.udkmeidku.BottomSheet

/**
 * Argument key names, visible only within this file.
 */
private const val ARG_PARAM1: String = "param1"
private const val ARG_PARAM2: String = "param2"
