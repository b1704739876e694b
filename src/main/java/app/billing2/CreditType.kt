package app.billing2

/** A credits-history tab; [direction] is the value sent as the records request's credit type. */
enum class CreditType(val direction: String) {
    ALL("ALL"),
    EXPENSE("EXPENSE"),
    INCOME("INCOME"),
}
