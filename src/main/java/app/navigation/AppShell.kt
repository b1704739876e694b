/*
 * The top-level shell to show: splash, legacy auth, or a ready shell tagged with access level and
 * generation.
 */
package app.navigation

sealed interface AppShell {
    data object Splash : AppShell
    data class Ready(val accessMode: AccessLevel, val generation: Int) : AppShell {
        override fun toString(): String = "AppShell(accessMode=$accessMode, generation=$generation)"
    }
    data object LegacyAuth : AppShell
}
