package app.share.result

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the ids of the users the signed-in account has blocked. Lists and the play queue leave
 * out content whose author is one of them, and follow [userIdsState] to drop it as soon as a
 * user is blocked.
 */
class ActiveUserRegistry {
    private val userIds = MutableStateFlow<Set<String>>(emptySet())

    val userIdsState: StateFlow<Set<String>> = userIds.asStateFlow()

    /** The same ids as [userIdsState], read by the play queue. */
    val blockedUsers: StateFlow<Set<String>>
        get() = userIdsState

    fun getUserIds(): Flow<Set<String>> = userIdsState

    /** Replaces the whole set, as loaded or saved for the current account. */
    fun setActiveUsers(ids: Collection<String>) {
        userIds.value = ids.toSet()
    }

    /** A null or blank id never matches. */
    fun isActiveUser(userId: String?): Boolean =
        !userId.isNullOrBlank() && userId in userIds.value
}
