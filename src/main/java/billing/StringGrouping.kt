/*
 * Groups each string under itself, so Grouping operations such as eachCount count the occurrences
 * of each distinct string.
 */
package billing

public class StringGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun keyOf(element: String) = element

    override fun sourceIterator(): Iterator<String> {
        return source.iterator()
    }
}
