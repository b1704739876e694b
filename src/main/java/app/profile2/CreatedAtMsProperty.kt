/*
 * Function object that reads a task card's creation time in milliseconds.
 */
package app.profile2

private object CreatedAtMsProperty : (GenerationTaskCardModel) -> Long {
    override fun invoke(p1: GenerationTaskCardModel): Long = p1.createdAtMs
}
