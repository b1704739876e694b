package app.auth.data

import kotlinx.serialization.Serializable

/** The signed-in user in a login reply; only the id is read. */
@Serializable
data class User(
    val id: Long,
)
