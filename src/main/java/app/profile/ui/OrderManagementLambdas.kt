/*
 * Supplies two composable lambdas for an order list: a centered progress spinner row for use as a
 * lazy-list item, and an empty-state column with an image above a message. Each lambda is created
 * once in a private field and returned by a getter, so every caller receives the same instance.
 * The actual drawing lives in two private helper objects that the lambdas forward to.
 */
package app.profile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import resources.AppStrings
import app.resources.DrawableIds

object OrderManagementLambdas {
    /**
     * Receives the item scope as its receiver and passes it on as `this` to the helper.
     */
    private val itemLambda: @Composable LazyItemScope.() -> Unit = {
        OrderManagementProgressItem.renderProgressItem(this)
    }

    private val emptyStateLambda: @Composable () -> Unit = {
        OrderManagementEmptyState.renderEmptyState()
    }

    val getItemLambda: @Composable LazyItemScope.() -> Unit
        get() = itemLambda

    val getEmptyStateLambda: @Composable () -> Unit
        get() = emptyStateLambda

    private object OrderManagementProgressItem {
        @Composable
        fun renderProgressItem(lazyItemScope: LazyItemScope) {
            // The fixed 40 dp height keeps the row the same size no matter how big the spinner is.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                contentAlignment = Alignment.Center
            ) {
                // The small 18 dp size and 2 dp stroke keep the spinner well inside the 40 dp row.
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color(0xFFE8E8E8L),
                    strokeWidth = 2.dp
                )
            }
        }
    }

    private object OrderManagementEmptyState {
        @Composable
        fun renderEmptyState() {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A null contentDescription gives the image no accessibility label, so only the
                // text below describes the empty state.
                Image(
                    painter = painterResource(DrawableIds.emptyOrders),
                    contentDescription = null,
                    modifier = Modifier.size(50.dp),
                    contentScale = ContentScale.Fit
                )
                // Adds a 13 dp gap between the 50 dp image and the message.
                Spacer(modifier = Modifier.height(13.dp))
                Text(
                    text = stringResource(AppStrings.emptyOrders),
                    color = Color(2581191129L),
                    fontSize = 14.sp,
                    letterSpacing = 0.28.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}
