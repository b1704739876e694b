package dialog

/** The card layouts HHConfirmDialog can show. */
enum class ConsentKind {
    /** Message card with side-by-side buttons; the default. */
    CompactMessage,

    /** Title-only card in its own platform dialog window. */
    CompactTitle,

    /** Consent card that can carry extra content between text and buttons. */
    PrivacyConsent,

    /** Dark card with stacked buttons. */
    DarkStacked
}
