/*
 * Integer codes for chat message kinds; ordinary kinds count up from 0, while warning, unmatch and
 * new-session use negative codes.
 */
package qjh.udkmeidku.Enums

enum class EnumsMsg(val type : Int) {
    MSG(0),
    IMAGE_URL(1),
    BLOCKING_INFO(2),
    VOICE_URL(3),
    QUESTION(4),
    DATE(5),
    INFO(6),
    SELF_DESTRUCT(7),
    UPDATE_PHOTO(8),
    EXPLORE_CELL(9),
    WARNING(-2),
    UNMATCH(-3),
    NEW_SESSION(-1)
}
