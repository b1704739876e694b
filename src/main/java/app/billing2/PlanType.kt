package app.billing2

/** The two purchase categories: a membership subscription or a credits pack. */
enum class PlanType {
    MEMBERSHIP,
    CREDITS,
    ;

    /** The category as the plan API names it (a plan's planCategory). */
    fun value(): String = name
}
