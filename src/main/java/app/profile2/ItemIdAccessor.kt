/*
 * Reads a generation task card's id through a receiver-typed function reference.
 */
package app.profile2

internal val ItemIdAccessor: GenerationTaskCardModel.() -> String = GenerationTaskCardModel::id
