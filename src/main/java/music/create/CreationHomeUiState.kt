package music.create

data class CreationHomeUiState(
    val phase: LoadStatus = LoadStatus.Idle,
    val result: CreationHomeResult? = null,
) {
    /**
     * Empty when no result has loaded or it has no templates.
     */
    val songs: List<TemplateSong>
        get() = result?.templates.orEmpty()

    fun hasSongs(): Boolean = result.hasAnySongs
}
