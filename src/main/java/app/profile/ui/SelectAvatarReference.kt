/*
 * Wraps a call to selectAvatar in an object that can be passed wherever a (Uri) -> Unit is
 * expected. The flag, scope, context, callbacks and state holders are captured once, when the
 * object is built.
 */
package app.profile.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SelectAvatarReference(
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val pickedImage: MutableState<AvatarImage?>,
    private val context: Context,
    private val onSuccess: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val uploadState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val progressState: MutableState<Float>,
    private val visibleState: MutableState<Boolean>
) : (Uri) -> Unit {
    /**
     * Each call passes every captured value along with the Uri it receives. The same MutableState
     * objects go out on every call, so selectAvatar works on the caller's own state holders.
     */
    override fun invoke(uri: Uri) {
        selectAvatar(
            enabled = enabled,
            scope = scope,
            pickedImage = pickedImage,
            context = context,
            onSuccess = onSuccess,
            onError = onError,
            uploadState = uploadState,
            errorState = errorState,
            progressState = progressState,
            visibleState = visibleState,
            uri = uri
        )
    }
}
