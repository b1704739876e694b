package app.generation

/**
 * Optional check a [DraftComposer] can be given at construction; the composer keeps no reference
 * to it and calls nothing on it.
 */
interface ActionValidator
