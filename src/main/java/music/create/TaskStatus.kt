package music.create

/**
 * Server status of a whole generation task, parsed by [ResponseMappers.parseTaskStatus].
 */
enum class TaskStatus {
    Pending,
    Running,
    Partial,
    Completed,
    Cancelled,
    Failed,
    Unknown;

    /**
     * Completed, Partial, Failed and Cancelled end a task; Pending, Running and Unknown keep it
     * active.
     */
    val isFinished: Boolean
        get() = this == Completed || this == Partial || this == Failed || this == Cancelled
}

/** Parses a raw task status string, see [ResponseMappers.parseTaskStatus]. */
fun String?.toTaskStatus(): TaskStatus = ResponseMappers.parseTaskStatus(this)
