/*
 * Exposes a generation task card's creation time in milliseconds as a receiver function.
 */
package app.profile2

internal val CreatedAtMsProperty2: GenerationTaskCardModel.() -> Long = GenerationTaskCardModel::createdAtMs
