/*
 * Holds one model version record: its stages, parent version, changelog and status.
 */
package music.create

data class GenerationModelVersion(
    val versionId: String,
    val configEnv: String?,
    val stages: List<StageEntry>,
    val parentVersionId: String?,
    val changelog: List<String>,
    val status: String,
    val owner: String?,
    val remark: String?,
    val createdAtMs: Long?,
    val modifiedAtMs: Long?,
    val displayName: String?,
) {
    /**
     * The empty companion object allows companion extension functions to be declared elsewhere.
     */
    companion object
}
