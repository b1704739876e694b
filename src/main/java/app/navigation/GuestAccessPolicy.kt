/*
 * Signed-out callers are always forced to Guest; authenticated callers keep the policy's level.
 */
package app.navigation

fun resolveAccessMode(policyAccessMode: AccessLevel, isAuthenticated: Boolean): AccessLevel {
    return if (isAuthenticated) {
        policyAccessMode
    } else {
        AccessLevel.Guest
    }
}

fun Boolean.invert(): Boolean = !this
