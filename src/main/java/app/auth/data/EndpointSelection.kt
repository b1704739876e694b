/*
 * Models a debug endpoint choice as either a named preset or a free-form URL.
 */
package app.auth.data

import app.network3.Environment

/** 调试构建可选的后端端点。 */
sealed interface EndpointSelection {
    data class Preset(val environment: Environment) : EndpointSelection

    data class Custom(val url: String) : EndpointSelection
}
