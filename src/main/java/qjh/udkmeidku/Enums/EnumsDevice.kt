/*
 * Device platforms as integer codes: IPHONE is 0, ANDROID is 1.
 */
package qjh.udkmeidku.Enums

enum class EnumsDevice(val type : Int) {
    IPHONE(0),
    ANDROID(1)
}
