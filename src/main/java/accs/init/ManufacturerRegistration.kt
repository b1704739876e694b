package accs.init

/** Vendor registration identifier returned by a manufacturer channel. */
data class ManufacturerRegistration(
    val vendor: String,
    val registrationId: String,
)
