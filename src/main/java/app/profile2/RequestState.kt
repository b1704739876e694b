/*
 * Holds one pending DialogRequest in Compose snapshot state, so composables reading getRequest
 * recompose when post replaces it or clear sets it to null.
 */
package app.profile2

import androidx.compose.runtime.mutableStateOf

class RequestState {
    private val state = mutableStateOf<DialogRequest?>(null)

    fun clear() {
        setRequest(null)
    }

    fun post(request: DialogRequest) {
        setRequest(request)
    }

    private fun setRequest(value: DialogRequest?) {
        state.value = value
    }

    fun getRequest(): DialogRequest? {
        return state.value
    }

}
