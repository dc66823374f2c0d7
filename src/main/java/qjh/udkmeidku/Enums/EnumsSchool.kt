/*
 * Integer codes for school levels, with OTHERS at -2 as in EnumsCampus.
 */
package qjh.udkmeidku.Enums

enum class EnumsSchool(val type : Int) {
    UNIVERSITY(0),
    POLYTECHNIC(1),
    OTHERS(-2)
}
