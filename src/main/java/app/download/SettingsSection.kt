/*
 * Pairs a title resource id with the settings rows listed under it.
 */
package app.download

internal data class SettingsSection(val titleRes: Int, val rows: List<SettingsItem>)
