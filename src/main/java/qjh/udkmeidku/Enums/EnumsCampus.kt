/*
 * Maps each campus to a fixed integer id from 0 to 12, with OTHERS at -2.
 */
package qjh.udkmeidku.Enums

enum class EnumsCampus(val type : Int) {
    NTU(0),
    NUS(1),
    SMU(2),
    SIT(3),
    SIM(4),
    SP(5),
    NP(6),
    NYP(7),
    TP(8),
    RP(9),
    SUSS(10),
    NAFA(11),
    ITE(12),
    OTHERS(-2)
}
