/*
 * Pairs a label with its task cards; toString prints the MineDateGroup name.
 */
package app.profile2

internal data class DateGroup(
    val label: String,
    val items: List<GenerationTaskCardModel>,
) {
    override fun toString(): String = "MineDateGroup(label=$label, items=$items)"
}
