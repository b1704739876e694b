/*
 * Exposes the shell's string-resource lookup as a function from resource id to text.
 */
package app.profile2

internal class LocalizedRef(private val receiver: AppShell) : (Int) -> String {
  override fun invoke(p0: Int): String = localizedText(p0)

  fun localizedText(i: Int): String = receiver.getStringResource(i)
}
