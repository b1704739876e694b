package app.profile2

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether the Explore page's hit-music list is open over the home page; the arrow of the
 * hit-music section title opens it.
 */
class ExplorePageState {
    var visible by mutableStateOf(false)
        private set

    fun setOpen(open: Boolean) {
        visible = open
    }
}
