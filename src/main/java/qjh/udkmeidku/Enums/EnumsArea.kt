/*
 * Lists selectable areas, each paired with a display string equal to its constant name, plus All
 * and Others.
 */
package qjh.udkmeidku.Enums

enum class EnumsArea(val area_name : String) {
    All("All"),
    Others("Others"),
    NTU("NTU"),
    NUS("NUS"),
    SMU("SMU"),
    SIT("SIT"),
    SIM("SIM"),
    SUSS("SUSS"),
    NAFA("NAFA"),
    NYP("NYP"),
    NP("NP"),
    SP("SP"),
    TP("TP"),
    RP("RP"),
    ITE("ITE")
}
