package qjh.udkmeidku.Settings

/**
 * Asks a signed-in user without a profile name for one, as EditNameActivity does. MainActivity
 * opens the username screen next, once this one finishes.
 */
class SetupActivity : EditNameActivity()
