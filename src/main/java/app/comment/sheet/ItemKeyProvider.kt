package app.comment.sheet

internal class ItemKeyProvider(private val comments: List<Comment>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index even though the value is unused.
        comments[index]
        // Comment items carry no content type.
        return null
    }
}
