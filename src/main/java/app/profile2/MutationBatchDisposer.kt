/*
 * When its Compose effect is disposed, clears every collected profile batch, empties the set, then
 * dismisses the batch-mutation loading toast.
 */
package app.profile2

import androidx.compose.runtime.DisposableEffectResult
import app.profile.ProfileBatch
import dialog.ToastController

class MutationBatchDisposer(
  private val batches: MutableSet<ProfileBatch>,

  private val toastController: ToastController,
) : DisposableEffectResult {
  override fun dispose() {
    val it = batches.iterator()
    while (it.hasNext()) {
      val element = it.next()
      element.onCleared()
    }
    // Emptying the set means a later dispose finds no batch to clear again.
    batches.clear()
    toastController.dismiss("profile_batch_mutation_loading")
  }
}
