/*
 * Serializable body holding a list of generation ids under a fixed serial name.
 */
package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.music.create.BatchGetBody")
internal data class BatchGetBody(val generationIds: List<String>)
