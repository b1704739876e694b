package feed

/** State of loading the next feed page: idle, loading, no more pages, or failed (network or other). */
enum class GenerationState {
    IDLE,
    LOADING,
    END,
    NETWORK_ERROR,
    ERROR
}
