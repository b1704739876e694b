package music.create

/** Load phase of the creation-home templates: not started, in flight, loaded, or failed. */
enum class LoadStatus {
    Idle,
    Loading,
    Ready,
    Failed,
}
