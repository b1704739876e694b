/*
 * Undoes profile-page state when its Compose effect is disposed. It cancels the profile editor's
 * tabs and releases the home recommendation. It clears and empties the collected profile batches
 * and dismisses the batch loading toast. It then sets the sheet-dismissed flag back to false and
 * the banner data to null.
 */
package app.profile2

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import app.profile.ProfileBatch
import dialog.ToastController

class ShellDisposer(
  private val appShell: AppShell,

  private val batches: MutableSet<ProfileBatch>,

  private val toastController: ToastController,

  private val sheetDismissed: MutableState<Boolean>,

  private val bannerData: MutableState<ProfileBatch?>,
) : DisposableEffectResult {
  override fun dispose() {
    appShell.profileEditor.cancelTabs()
    appShell.homeRecommendation.release()
    val it = batches.iterator()
    while (it.hasNext()) {
      val element = it.next()
      element.onCleared()
    }
    batches.clear()
    toastController.dismiss("profile_batch_mutation_loading")
    // These two resets reverse the values tab selection writes: true and the new batch.
    setSheetDismissed(sheetDismissed, false)
    setBannerData(bannerData, null)
  }
}
