/*
 * Loads the model versions a whitelisted user may choose from, copies a loaded choice into the
 * shared GenerationStore, and persists the selected id in preference-backed storage. loadStaged
 * decides visibility and selection. applyStaged and reset write the store's queue, label, pending
 * prompt and panel state. saveStaged writes the pick back per account.
 */
package app.generation

import android.content.Context
import app.AppServices
import app.orange.RemoteConfig
import app.share.result.Result2
import kotlinx.coroutines.CoroutineScope
import music.create.ModelVersionStore
import music.create.UserWhitelist
import app.storage.PreferenceStore

class StagedModelManager(
    context: Context,
    private val scope: CoroutineScope,
    private val state: GenerationStore,
    private val currentUserId: () -> String?,
) {
    private val modelStore = ModelVersionStore(PreferenceStore(context.applicationContext).settings(SCOPE))

    /**
     * Reads the whitelist from remote config on each call, so entitlement follows config changes.
     */
    private fun isEntitled(userId: String): Boolean = UserWhitelist.isUserWhitelisted(
        userId,
        RemoteConfig.getString("happyMusicAndroid", "modelVersionWhitelist", UserWhitelist.defaultUserIdsJson),
    )

    suspend fun loadStaged(userId: String): StagedModelContext? {
        // Non-entitled users get a hidden panel rather than null; null means the load failed or no
        // version is online.
        if (!isEntitled(userId)) {
            return StagedModelContext(LoadState.Hidden, emptyList(), null)
        }
        val versions = when (val result = AppServices.instance.userSession.getModelVersions()) {
            is Result2.Success -> result.value
            is Result2.Failure -> return null
        }
        // Only offer a choice when some version is online; keep the stored pick only while it is still active.
        if (!versions.any { it.status == "ONLINE" }) return null
        val storedId = modelStore.getModelVersion(userId)
        // A stored id that is missing from the list or is no longer ACTIVE gives no selection.
        val selected = storedId?.takeIf { id -> versions.any { it.versionId == id && it.status == "ACTIVE" } }
        return StagedModelContext(LoadState.Content, versions, selected)
    }

    fun applyStaged(accountId: String, staged: StagedModelContext) {
        // Replaces the whole queue rather than merging into it.
        state.queue.clear()
        state.queue.addAll(staged.versions)
        state.label = staged.selectedId
        state.pendingPrompt = accountId
        state.panelState = staged.state
    }

    fun reset() {
        state.lastTask?.cancel()
        state.label = null
        state.queue.clear()
        state.pendingPrompt = null
        state.panelState = LoadState.Hidden
    }

    fun cancelPending() {
        state.lastTask?.cancel()
    }

    fun saveStaged(accountId: String, staged: StagedModelContext) {
        modelStore.setModelVersion(accountId, staged.selectedId)
    }

    private companion object {
        private const val SCOPE = "happyshrimp.create"
    }
}
