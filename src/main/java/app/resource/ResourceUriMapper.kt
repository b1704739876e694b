package app.resource

import android.content.res.Configuration
import coil3.Uri
import coil3.key.Keyer
import coil3.request.Options

/** Builds a key for `android.resource` URIs that also reflects the current resource configuration. */
class ResourceUriMapper : Keyer<Uri> {
	/**
	 * Delegates to mapUri, so both entry points produce the same key.
	 */
	override fun key(data: Uri, options: Options): String? = mapUri(data, options)

	fun mapUri(data: Uri, options: Options): String? {
		val scheme = data.scheme
		// Returns null for any scheme other than android.resource.
		if (scheme != "android.resource") return null
		val configuration = options.context.resources.configuration
		val id = data
		// The configuration suffix gives the same URI a different key under a different resource
		// configuration.
		return id.toString() + ":" + (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
	}
}
