/*
 * Holds the login screen's inputs and OTP request progress, and derives validation and display
 * values from them. Phone rules depend on the selected country's dial code. The OTP step is
 * tracked through activeMethod, isRequestingOtp and the cooldown counter. fromCapabilities builds
 * the starting state.
 */
package app.auth2

import androidx.compose.runtime.Immutable
import app.devicephone.Country
import app.devicephone.CountryCodes
import app.devicephone.FlavorCapabilities
import app.devicephone.LoginProvider

@Immutable
data class LoginUiState(
	val phoneInput: String = "",
	val otpInput: String = "",
	val phoneCountry: Country = CountryCodes.usCountry,
	val phoneCountryLocked: Boolean = false,
	val activeMethod: LoginProvider? = null,
	val isRequestingOtp: Boolean = false,
	val otpRequestId: String? = null,
	val otpCooldownSecondsLeft: Int = 0,
	val error: LoginUiError? = null,
) {
	val phoneLength: Int
		get() = if (phoneCountry.dialCode == "86") 11 else 15

	val otpLength: Int
		get() = 6

	/**
	 * The phone must be digits only. For dial code 86 it needs exactly 11 digits; any other
	 * country accepts one or more digits, since its 15 is not checked here.
	 */
	val isPhoneValid: Boolean
		get() = phoneInput.isNotEmpty() &&
			phoneInput.all { ch -> ch in '0'..'9' } &&
			(phoneCountry.dialCode != "86" || phoneInput.length == phoneLength)

	val canRequestOtp: Boolean
		get() = isPhoneValid && activeMethod == null && otpCooldownSecondsLeft == 0

	val isAwaitingOtp: Boolean get() = activeMethod == LoginProvider.OTP_SMS && !isRequestingOtp

	val isOtpComplete: Boolean
		get() = otpInput.length == otpLength && otpInput.all { ch -> ch in '0'..'9' }

	/** Country-code prefixed, grouped display form of the raw digit input (China = 3-4-4). */
	val formatPhone: String
		get() {
			val code = phoneCountry.dialCode
			val digits = phoneInput
			val national = when {
				// Example: 13812345678 becomes "+86 138 1234 5678"; any other length or country
				// keeps the raw digits.
				code == "86" && digits.length == 11 -> "${digits.take(3)} ${digits.substring(3, 7)} ${digits.takeLast(4)}"
				else -> digits
			}
			return "+$code $national"
		}

	companion object {
		/**
		 * A locked country starts on China, otherwise on the US.
		 */
		fun fromCapabilities(capabilities: FlavorCapabilities): LoginUiState = LoginUiState(
			phoneCountry = if (capabilities.phoneCountryLocked) CountryCodes.chinaCountry else CountryCodes.usCountry,
			phoneCountryLocked = capabilities.phoneCountryLocked,
		)
	}
}
