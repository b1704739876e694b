package app.devicephone

/** A country of the phone-number picker: ISO 3166 [code] ("CN"), English [name] and [dialCode] without "+". */
data class Country(
    val code: String,
    val name: String,
    val dialCode: String,
)
