/*
 * Lists the login methods a flavor offers and whether its phone country is locked.
 */
package app.devicephone

data class FlavorCapabilities(
    val availableMethods: List<LoginProvider>,
    val phoneCountryLocked: Boolean,
) {
    /**
     * Listing one provider twice fails construction with IllegalArgumentException.
     */
    init {
        require(availableMethods.toSet().size == availableMethods.size) { "FlavorCapabilities.availableMethods must be unique" }
    }
}
