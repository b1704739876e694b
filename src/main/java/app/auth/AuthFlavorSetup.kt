/*
 * Runs the one-time login setup: launch setup first, then device info, then auth services. Auth
 * gets a fixed capability set that offers only SMS OTP and locks the phone country.
 */
package app.auth

import android.app.Application
import android.util.Log
import app.AppServices
import app.devicephone.initialize as initializeDeviceInfo
import app.devicephone.FlavorCapabilities
import app.devicephone.initializeLaunch
import app.devicephone.LoginProvider

/**
 * One-time auth / provider setup.
 */
object AuthFlavorSetup {
	/**
	 * Passed to AppServices.initializeAuth as this flavor's login capabilities.
	 */
	private val defaultConfig = FlavorCapabilities(
		availableMethods = listOf(LoginProvider.OTP_SMS),
		phoneCountryLocked = true
	)

	fun initialize(application: Application) {
		Log.i(
			"FlavorAuthSetup",
			"initialize: flavor=mainland (mainland)"
		)
		initializeLaunch(application)
		initializeDeviceInfo(application, "0.2.15")
		AppServices.initializeAuth(application, defaultConfig)
	}
}
