/*
 * Event carrying a result URL, sent as one kind of CreateEvent.
 */
package music.create

data class OpenResult(val resultUrl: String) : CreateEvent
