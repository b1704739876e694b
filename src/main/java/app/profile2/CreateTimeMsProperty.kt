/*
 * Exposes a song's creation time in milliseconds as a receiver function.
 */
package app.profile2

import app.profile.MySong

internal val CreateTimeMsProperty: MySong.() -> Long = MySong::createTimeMs
