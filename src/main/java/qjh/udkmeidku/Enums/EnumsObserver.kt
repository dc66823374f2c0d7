/*
 * Integer codes for the kind of change observed: insert 0, update 1, delete 2.
 */
package qjh.udkmeidku.Enums

enum class EnumsObserver(val type : Int) {
    INSERT(0),
    UPDATE(1),
    DELETE(2)
}
