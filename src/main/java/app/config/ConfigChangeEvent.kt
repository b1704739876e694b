/*
 * Pairs a restart flag with an optional new configuration, set only by the secondary constructor.
 */
package app.config

import android.content.res.Configuration

class ConfigChangeEvent(private val shouldRestart: Boolean) {
    private var configuration: Configuration? = null

    constructor(shouldRestart: Boolean, newConfig: Configuration) : this(shouldRestart) {
        configuration = newConfig
    }
}
