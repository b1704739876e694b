/*
 * Shared Json config: unknown JSON keys are skipped rather than causing decode errors.
 */
package community

import kotlinx.serialization.json.Json

val communityJson = Json {
    ignoreUnknownKeys = true
}
