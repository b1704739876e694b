/*
 * Holds the Compose-observable state of a profile screen: the selected category and tab, scroll
 * states, song and playlist lists with their loading flags and statuses, playback markers and the
 * account identity. Identity moves through an optional IdentityStore. loadAccount restores a
 * cached nickname, avatar and revision, and updateIdentity persists new ones. followerCount serves
 * as the avatar revision that both directions carry. Fields declared as plain vars are not
 * snapshot state. The Factory builds an instance backed by a preference store.
 */
package app.download

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.profile.IdentityStore
import app.profile.MySong
import app.profile.PlayerViewModel
import app.profile.UserProfile
import dialog.LoadState
import app.storage.PreferenceStore
import community.PlaylistSong
import music.create.MyGeneration

/**
 * With a null repository, loadAccount only resets fields and updateIdentity saves nothing, because
 * both reach the store through safe calls.
 */
class ProfileState internal constructor(
    private val repository: IdentityStore?,
) {
    var category: ContentKind by mutableStateOf(ContentKind.Music)
    var tab: ProfileTab by mutableStateOf(ProfileTab.Published)
    /**
     * Built from every ProfileTab entry up front, so the lookup in listStateFor finds a state for
     * any tab.
     */
    val listsByTab: Map<ProfileTab, LazyListState> = ProfileTab.entries.associateWith { LazyListState() }
    private val playlistsListState: LazyListState = LazyListState()

    var currentSongId: String? by mutableStateOf(null)
    /**
     * Raised by playSong on each call, even for the same song; clearCurrentSongIfMatch compares it
     * to tell plays apart.
     */
    var playbackTicks: Long by mutableLongStateOf(0L)
    var updateTicks: Long by mutableLongStateOf(0L)
    var loading: Boolean by mutableStateOf(false)
    var nickname: String? by mutableStateOf(null)
    var avatarUrl: String? by mutableStateOf(null)
    var followerCount: Int by mutableIntStateOf(0)
    var followed: Boolean? by mutableStateOf(null)
    var lastSeenMillis: Long? by mutableStateOf(null)

    // The lists by tab, as ProfileController loads them: Works shows worksItems (songs) and
    // publishedItems (generations), Published collectedItems, Collected likedItems, Liked playlists.
    val worksItems: SnapshotStateList<MySong> = mutableStateListOf()
    val publishedItems: SnapshotStateList<MyGeneration> = mutableStateListOf()
    val collectedItems: SnapshotStateList<MySong> = mutableStateListOf()
    val likedItems: SnapshotStateList<PlaylistSong> = mutableStateListOf()
    val playlists: SnapshotStateList<PlaylistSong> = mutableStateListOf()
    val recentItems: SnapshotStateList<MySong> = mutableStateListOf()

    var loadingWorks: Boolean by mutableStateOf(false)
    var loadingPublished: Boolean by mutableStateOf(false)
    var loadingCollected: Boolean by mutableStateOf(false)
    var loadingLiked: Boolean by mutableStateOf(false)
    var loadingMoreWorks: Boolean by mutableStateOf(false)
    var loadingMorePublished: Boolean by mutableStateOf(false)
    var loadingMoreCollected: Boolean by mutableStateOf(false)
    var loadingMoreLiked: Boolean by mutableStateOf(false)

    var worksStatus: LoadState by mutableStateOf(LoadState.Loading)
    var publishedStatus: LoadState by mutableStateOf(LoadState.Loading)
    var collectedStatus: LoadState by mutableStateOf(LoadState.Loading)
    var likedStatus: LoadState by mutableStateOf(LoadState.Loading)

    /**
     * The fields from here to accountId are plain properties, not snapshot state, so writing them
     * does not by itself recompose readers.
     */
    var ready: Boolean = false
    var compact: Boolean = false
    var refreshing: Boolean = false
    var hidden: Boolean = false
    var synced: Boolean = false

    val blockedIds: MutableSet<String> = mutableSetOf()
    val pendingIds: MutableSet<ProfileTab> = mutableSetOf()

    var nextToken: String? = null
    var hasMore: Boolean = false
    var hasError: Boolean = false
    var errorMessage: String? = null
    var offline: Boolean = false
    var playlistTitle: String? = null
    var editing: Boolean = false
    var displayName: String? = null
    var exhausted: Boolean = false

    private var accountId: String? = null

    var currentSong: MySong? by mutableStateOf(null)
    var queuedSong: MySong? by mutableStateOf(null)
    var profileInfo: PlayerViewModel? by mutableStateOf(null)
    var coverIndex: Int? by mutableStateOf(null)

    /**
     * A blank nickname or avatar is kept in state as null. The store receives the nickname
     * argument as passed, together with the cleaned avatar and the current followerCount as
     * avatarRevision.
     */
    fun updateIdentity(
        accountId: String,
        nickname: String,
        avatarUrl: String?,
        forceRefresh: Boolean,
    ) {
        val nextAvatarUrl: String? = avatarUrl?.takeIf { value -> value.isNotBlank() }
        // Must run before avatarUrl is overwritten below, since it compares the old value with the
        // new one: count 3 with avatar a becomes 4 for avatar b or when forced, and stays 3 for a
        // again.
        followerCount = followerCount.let { count ->
            ProfileKeys.advanceIndex(
                previous = this.avatarUrl,
                current = nextAvatarUrl,
                index = count,
                forceRefresh = forceRefresh,
            )
        }
        this.nickname = nickname.takeIf { value -> value.isNotBlank() }
        this.avatarUrl = nextAvatarUrl
        this.accountId = accountId
        repository?.save(
            accountId = accountId,
            nickname = nickname,
            avatarUrl = nextAvatarUrl,
            avatarRevision = followerCount.toLong(),
        )
    }

    /**
     * Replaces only the first song with a matching id in worksItems and in collectedItems;
     * recentItems and the other lists are left alone, and a missing id changes nothing.
     */
    fun replaceSongInLists(songId: String, transform: (MySong) -> MySong) {
        worksItems.indexOfFirst { item -> item.songId == songId }.takeIf { it >= 0 }?.let { index ->
            worksItems[index] = transform(worksItems[index])
        }
        collectedItems.indexOfFirst { item -> item.songId == songId }.takeIf { it >= 0 }?.let { index ->
            collectedItems[index] = transform(collectedItems[index])
        }
    }

    /**
     * Both checks must hold. If playSong(x) moves playbackTicks from 5 to 6, a call with ticks 5
     * for x leaves it playing, while ticks 6 clears it.
     */
    fun clearCurrentSongIfMatch(songId: String, playbackTicks: Long) {
        if (currentSongId == songId) {
            if (this.playbackTicks == playbackTicks) {
                currentSongId = null
            }
        }
    }

    // Music keeps one list state per tab; playlists share a single one.
    fun listStateFor(category: ContentKind = this.category, tab: ProfileTab = this.tab): LazyListState {
        return when (category) {
            ContentKind.Music -> checkNotNull(listsByTab[tab])
            ContentKind.Playlists -> playlistsListState
        }
    }

    fun playSong(songId: String) {
        currentSongId = songId
        this.playbackTicks++
    }

    fun isLoadingCurrentTab(): Boolean {
        return when (tab) {
            ProfileTab.Works -> loadingWorks
            ProfileTab.Published -> loadingPublished
            ProfileTab.Collected -> loadingCollected
            ProfileTab.Liked -> loadingLiked
        }
    }

    fun isLoadingMoreCurrentTab(): Boolean {
        return when (tab) {
            ProfileTab.Works -> loadingMoreWorks
            ProfileTab.Published -> loadingMorePublished
            ProfileTab.Collected -> loadingMoreCollected
            ProfileTab.Liked -> loadingMoreLiked
        }
    }

    fun isLoadingTab(tab: ProfileTab): Boolean {
        return when (tab) {
            // Unlike isLoadingCurrentTab, this also counts a next-page load.
            ProfileTab.Works -> loadingWorks || loadingMoreWorks
            ProfileTab.Published -> loadingPublished || loadingMorePublished
            ProfileTab.Collected -> loadingCollected || loadingMoreCollected
            ProfileTab.Liked -> loadingLiked || loadingMoreLiked
        }
    }

    /**
     * Returns null only when both stats are unset. Otherwise nickname falls back to empty, and the
     * stats are copied as they are, including one that is still null.
     */
    fun buildProfileModel(): UserProfile? {
        if (followed == null && lastSeenMillis == null) {
            return null
        }
        return UserProfile(
            userId = "",
            nickname = nickname.orEmpty(),
            downloadWatermark = followed,
            downloadWatermarkExpireAtMs = lastSeenMillis,
        )
    }

    /**
     * Reloads when the account changes or when nickname and avatar are both unset. Switching
     * accounts clears identity first, so a store without a snapshot leaves them cleared and
     * followerCount at zero.
     */
    fun loadAccount(accountId: String) {
        if ((this.accountId != accountId) || (nickname == null && avatarUrl == null)) {
            if (this.accountId != accountId) {
                nickname = null
                avatarUrl = null
                followerCount = 0
            }
            this.accountId = accountId
            repository?.load(accountId)?.also { snapshot ->
                val resolvedNickname: String? = snapshot.nickname.takeIf { value -> value.isNotBlank() }
                nickname = resolvedNickname
                avatarUrl = snapshot.avatarUrl
                // Caps the stored Long revision, so 3000000000 becomes 2147483647 instead of
                // wrapping on toInt.
                followerCount = snapshot.avatarRevision.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            }
        }
    }

    /**
     * Sets the two fields buildProfileModel reads, so after this call it returns a model unless
     * both values from profile are null.
     */
    fun applyProfileStats(profile: UserProfile) {
        followed = profile.downloadWatermark
        lastSeenMillis = profile.downloadWatermarkExpireAtMs
    }

    companion object Factory {
        /**
         * Opens a named transactional preference store and hands it to IdentityStore, so instances
         * made here load and save identity through it.
         */
        fun create(context: Context): ProfileState {
            val preferenceStore = PreferenceStore(context)
            val repository = IdentityStore(
                settings = preferenceStore.open(
                    name = "happyshrimp.profile.identity",
                    transactional = true,
                ),
            )
            return ProfileState(repository = repository)
        }
    }
}
