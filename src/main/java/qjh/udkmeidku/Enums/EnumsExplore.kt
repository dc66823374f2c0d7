/*
 * Integer type codes for explore entries; ExploreForm writes VERSION_1, code 2, into new posts.
 */
package qjh.udkmeidku.Enums

enum class EnumsExplore(val type : Int) {
    VERSION_0(0),
    QUESTIONS(1),
    VERSION_1(2),
    VIDEOS(3),
    GROUP_CHAT(4),
    ADVERTISEMENT(99),
    EMPTY(-999)
}
