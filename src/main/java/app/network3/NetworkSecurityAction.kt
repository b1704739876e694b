/*
 * Outcome a service reports to ResponseCallback; by default it requires nothing beyond mainAction.
 */
package app.network3

data class NetworkSecurityAction(
    val mainAction: ResultAction,
    val requiresLogin: Boolean = false,
    val requiresWua: Boolean = false,
    val sleepMillis: Long = 0,
)
