/*
 * Maps each school constant to the school's full name. The constants match EnumsExtension one for
 * one and in order, without the All, Others or OTHERS entries of the area and campus enums.
 */
package qjh.udkmeidku.Enums

enum class EnumsFullSchool(val full_name: String) {
    NTU("Nanyang Technological University"),
    NUS("National University of Singapore"),
    SMU("Singapore Management University"),
    SIT("Singapore Institute of Technology"),
    SIM("Singapore Institute of Management"),
    SUSS("Singapore University of Social Sciences"),
    NAFA("Nanyang Academy of Fine Arts"),
    NYP("Nanyang Polytechnic"),
    NP("Ngee Ann Polytechnic"),
    SP("Singapore Polytechnic"),
    TP("Temasek Polytechnic"),
    RP("Republic Polytechnic"),
    ITE("Institute of Technical Education")
}
