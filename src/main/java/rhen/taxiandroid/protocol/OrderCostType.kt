package rhen.taxiandroid.protocol

/**
 * Kinds of order cost, each with a sign string; UNKNOWN's is empty.
 */
enum class OrderCostType(val sign: String) {
    UNKNOWN(""),
    FIXED("="),
    APPROXIMATE("≈")
}
