/*
 * Conversation types as integer codes; only NORMAL, coded 0, is defined.
 */
package qjh.udkmeidku.Enums

enum class EnumsConversation(val type : Int) {
    NORMAL(0)
}
