package app.download

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.playback2.DownloadPreference
import app.playback2.PrefetchPreferencesHolder

/**
 * The settings screen's state: which sheets and pages are open, the busy flags of its saves, the
 * audio watermark draft, the prefetch preference and the cache size. SettingsPresenter writes it;
 * the settings composables read it, so every field is snapshot state.
 */
class AppSettings {
    var isScreenActive by mutableStateOf(false)
    var isSavingProfile by mutableStateOf(false)
    var showEditProfile by mutableStateOf(false)

    var isAudioWatermarkSheetVisible by mutableStateOf(false)
    /** A watermark save is running; the switch and the save button are disabled meanwhile. */
    var isSaving by mutableStateOf(false)
    /** The switch value shown in the watermark sheet, sent by the next save. */
    var watermarkDraftInclude by mutableStateOf(false)

    /** Starts from the stored preference, Auto when none is stored. */
    var prefetchPreference by mutableStateOf(PrefetchPreferencesHolder.getPrefetchPreference())
    var prefetchSheetVisible by mutableStateOf(false)

    var showAccountManagement by mutableStateOf(false)
    var showAbout by mutableStateOf(false)
    var notificationSettingsPending by mutableStateOf(false)
    var appearanceSettingsPending by mutableStateOf(false)
    var touchSettingsPending by mutableStateOf(false)

    var showWebPage by mutableStateOf(false)
    var webPageUrl by mutableStateOf("")
    var webPageTitle by mutableStateOf<String?>(null)
    var webPageProductName by mutableStateOf("web")

    var cacheSizeBytes by mutableLongStateOf(0L)
}
