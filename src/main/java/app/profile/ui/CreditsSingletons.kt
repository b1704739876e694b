/*
 * Supplies a reusable lazy-list item that draws a small centered loading spinner, spanning the
 * full row width with padding, in the brand primary color.
 */
package app.profile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.design.BrandColors2

/**
 * The inner object repeats the outer name, so callers reach the item through
 * CreditsSingletons.CreditsSingletons.ProgressItem.itemContent.
 */
object CreditsSingletons {
    object CreditsSingletons {
        object ProgressItem {
            object ProgressItemContent {
                @Composable
                fun renderProgressItemContent(scope: LazyItemScope) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // An 18 dp spinner with a 2 dp stroke stays small inside the 12 dp padded
                        // row.
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = BrandColors2.primary,
                            strokeWidth = 2.dp
                        )
                    }
                }
            }

            /**
             * Stored as a value so a lazy list's item call can reuse this one lambda; it hands its
             * receiver scope to the renderer, which does not use it.
             */
            val itemContent: @Composable LazyItemScope.() -> Unit = {
                ProgressItemContent.renderProgressItemContent(this)
            }
        }
    }
}
