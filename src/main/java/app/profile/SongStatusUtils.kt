package app.profile

/**
 * Compares the trimmed status ignoring case. A null status or a taken-down song never counts as
 * completed.
 */
fun isCompleted(song: MySong): Boolean {
    return !song.takenDown && song.status?.trim()?.uppercase() == "COMPLETED"
}
