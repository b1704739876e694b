package app.config

import app.orange.RemoteConfig

/**
 * The app's remotely switched features. Their values live in the Orange configuration; store()
 * gives that configuration, whose refresh() asks Orange for the current values.
 */
class FeatureFlags private constructor() {
    fun store(): RemoteConfig = RemoteConfig

    companion object {
        val instance: FeatureFlags = FeatureFlags()
    }
}
