/*
 * Holds one empty composable for a BoxScope slot and returns that same lambda instance to every
 * caller.
 */
package app.profile2

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** 底部栏插槽的内容，当前为空。 */
object BottomChromeSingletons {
    private val bottomChromeContent: @Composable (BoxScope.() -> Unit) = {

    }

    fun getBottomChromeContent(): @Composable (BoxScope.() -> Unit) = bottomChromeContent
}
