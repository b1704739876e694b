/*
 * Wraps a player holder's activate call as a no-argument function value.
 */
package app.profile2

import app.download.PlayerHolder

private class OpenRef(private val receiver: PlayerHolder) : () -> Unit {
  override fun invoke() {
    open()
  }

  fun open() {
    receiver.activate()
  }
}
