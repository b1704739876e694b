package app.profile2

import app.generation.StringProvider
import app.navigation.AccessLevel

/** Strings, the signed-in user's id (the submitter's title) and the access mode for the create flow's submitter. */
internal class ShellStringProvider(private val app: AppShell) : StringProvider {
    override fun formatString(resId: Int, vararg formatArgs: Any): String = app.getStringResource(resId, *formatArgs)

    override fun getTitle(): String = app.currentUserId().orEmpty()

    override fun getSettings(): AccessLevel = app.currentAccessMode()
}
