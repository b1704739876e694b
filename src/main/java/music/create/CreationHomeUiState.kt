package music.create

data class CreationHomeUiState(
    val phase: LoadStatus = LoadStatus.Idle,
    val result: CreationHomeResult? = null,
) {
    /**
     * Empty when no result has loaded or it has no templates.
     */
    val songs: List<CreationHomeTemplate>
        get() = result?.templates.orEmpty()

    /** True when the loaded result has at least one template. */
    val hasSongs: Boolean
        get() = songs.isNotEmpty()
}
