/*
 * Pairs a delay in milliseconds with an interrupt callback, holding both unchanged.
 */
package app.player.ui

class InterruptTimer(val delayMillis: Long, val interrupt: () -> Unit)
