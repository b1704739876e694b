package music.create

/** How the draft asks for vocals: instrumental only, automatic lyrics, or the user's own lyrics. */
enum class DraftMode {
    INSTRUMENTAL,
    AUTO,
    CUSTOM,
}
