/*
 * Stores a restart flag; the new configuration stays null unless the secondary constructor
 * supplies it.
 */
package app.config

import android.content.res.Configuration

class ConfigChangeRecord(private val restartNeeded: Boolean) {
    private var newConfig: Configuration? = null

    constructor(restartNeeded: Boolean, newConfig: Configuration) : this(restartNeeded) {
        this.newConfig = newConfig
    }
}
