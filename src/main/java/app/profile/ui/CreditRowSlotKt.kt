/*
 * Turns "credit-row-slot:<n>" keys into list indexes: findSlotIndex checks the parsed index
 * against the list bounds, and isSlotEligible also requires the tap-UI flag, no lock, and an index
 * of at least bleSlot.
 */
package app.profile.ui

fun findSlotIndex(records: List<*>, key: String): Int {
    val i = parseSlotIndex(key)
    return if (i != null && i in records.indices) i else -1
}

/** Parses keys of the form "credit-row-slot:<n>" with a canonical non-negative index. */
fun parseSlotIndex(key: String): Int? {
    if (!key.startsWith("credit-row-slot:")) return null
    val raw = key.removePrefix("credit-row-slot:")
    val i = raw.toIntOrNull() ?: return null
    // The round-trip check rejects padded forms: "03" parses to 3, but "3" differs from "03", so
    // the result is null.
    return if (i >= 0 && i.toString() == raw) i else null
}

fun isSlotEligible(
    key: String,
    bleSlot: Int,
    isTapUiDisabled: Boolean,
    toyHasLock: Boolean,
): Boolean {
    if (!isTapUiDisabled || toyHasLock) return false
    val i = parseSlotIndex(key)
    return i != null && i >= bleSlot
}
