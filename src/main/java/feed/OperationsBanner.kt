package feed

/**
 * One operations banner: a thumbnail image, a short label and an optional [appUrl] to open.
 */
data class OperationsBanner(val id: String, val imageUrl: String, val label: String, val appUrl: String?)
