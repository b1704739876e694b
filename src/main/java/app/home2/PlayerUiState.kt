/*
 * Holds the selected id and active flag as Compose state, so composables reading the getters
 * recompose when the setters change them.
 */
package app.home2

import androidx.compose.runtime.mutableStateOf

class PlayerUiState {
    private val activeState = mutableStateOf(false)
    private val selectedIdState = mutableStateOf<String?>(null)

    val selectedId: String?
        get() = selectedIdState.value
    val isActive: Boolean
        get() = activeState.value

    fun setSelectedId(value: String?) { selectedIdState.value = value }
    fun setActive(value: Boolean) { activeState.value = value }
}
