/*
 * Pairs each school with its student email domain, the text after '@' in an address; SIT's domain
 * is mixed-case.
 */
package qjh.udkmeidku.Enums

enum class EnumsExtension(val extension: String) {
    NTU("ntu.edu.sg"),
    NUS("u.nus.edu"),
    SMU("smu.edu.sg"),
    SIT("SingaporeTech.edu.sg"),
    SIM("sim.edu.sg"),
    SUSS("suss.edu.sg"),
    NAFA("nafa.edu.sg"),
    NYP("nyp.edu.sg"),
    NP("np.edu.sg"),
    SP("sp.edu.sg"),
    TP("tp.edu.sg"),
    RP("rp.edu.sg"),
    ITE("ite.edu.sg")
}
