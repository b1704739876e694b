/*
 * Holds a mutable flag and a stored callback, defaulting to off and a no-op.
 */
package app.profile2

internal class PendingDeleteState {
    var isEnabled = false
    var action: () -> Unit = {}
}
