/*
 * Renders the membership contact screen at full size. Going back sets the shared flag to false,
 * and joining copies the given link to the clipboard and then toasts a copied message taken from
 * the shell's string resources.
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import app.profile.ui.AppMembershipContactScreen
import app.resources.ResourceIds

internal class ClipboardCopyContent(
    private val manager: ClipboardManager,
    private val appShell: AppShell,
    private val state: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        AppMembershipContactScreen(
            onBack = { dismissDialog(state) },
            onJoinCommunity = { link -> copyGroupLink(manager, appShell, link) },
            modifier = Modifier.fillMaxSize(),
        )
    }

    private fun dismissDialog(state: MutableState<Boolean>) {
        state.value = false
    }

    private fun copyGroupLink(
        manager: ClipboardManager,
        appShell: AppShell,
        link: String,
    ) {
        // The link goes in as plain text wrapped in an AnnotatedString, before the confirmation
        // toast.
        manager.setText(AnnotatedString(text = link))
        appShell.toast(appShell.getStringResource(ResourceIds.groupLinkCopied))
    }
}
