package app.resource

import app.imageloader.AppStrings
import app.media2.DialogState
import app.request.EditTypeMapper

/** Builds a key for `android.resource` URIs that also reflects the current resource configuration. */
class ResourceUriMapper : Renderer<AppStrings> {
	/**
	 * Delegates to mapUri, so both entry points produce the same key.
	 */
	override fun map(data: AppStrings, options: EditTypeMapper): String? = mapUri(data, options)

	fun mapUri(data: AppStrings, options: EditTypeMapper): String? {
		val scheme = data.scheme
		// Returns null for any scheme other than android.resource.
		if (scheme != "android.resource") return null
		val configuration = options.context.resources.configuration
		val id = data
		// The configuration suffix gives the same URI a different key under a different resource
		// configuration.
		return id.toString() + ":" + DialogState.configurationKey(configuration)
	}
}
