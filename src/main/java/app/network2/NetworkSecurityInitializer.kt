/*
 * Sets up a security SDK for networking, but only when consent to reporting is given. It requires
 * the flow-control component, tries to initialize a signing component, then installs an
 * interceptor built from both, plus an app-key provider, on NetworkConfigurator. Any exception
 * during setup is logged with its class name and error code and not rethrown, so startup goes on
 * without the SDK.
 */
package app.network2

import android.app.Application
import app.network3.AppKeyRequestProvider
import app.network3.NetworkConfigurator
import com.alibaba.wireless.security.open.SecException
import com.alibaba.wireless.security.open.SecurityGuardManager
import com.alibaba.wireless.security.open.middletier.IUnifiedSecurityComponent
import com.alibaba.wireless.security.open.middletier.fc.IFCComponent
import app.device2.ConsentStore
import app.log.AppLogger

object NetworkSecurityInitializer {
    fun init(application: Application) = initialize(application)
}

fun initialize(application: Application) {
    // Without consent, returns before logging or touching the SDK.
    if (!ConsentStore.allowsReporting()) return
    AppLogger.d("NetworkSecurity", "initialize: begin")
    try {
        val securityGuardManager = SecurityGuardManager.getInstance(application)
        // A missing component makes requireNotNull throw IllegalArgumentException, which the outer
        // catch logs with code -1.
        val flowControlComponent = requireNotNull(securityGuardManager.getInterface(IFCComponent::class.java))
        flowControlComponent.setUp(application, hashMapOf("key_login_module" to true))
        // Signing is optional; flow control still works without it.
        val signingComponent = try {
            securityGuardManager.getInterface(IUnifiedSecurityComponent::class.java)?.apply {
                init(hashMapOf("authCode" to ""))
            }
        } catch (error: Exception) {
            AppLogger.warn(
                "NetworkSecurity",
                "initialize: signing unavailable type=${error::class.java.simpleName} code=${securityErrorCode(error)}"
            )
            // After a signing failure the interceptor is built with null in its place.
            null
        }
        NetworkConfigurator.apply {
            setService(SecurityInterceptor(application, flowControlComponent, signingComponent))
            setProvider(AppKeyRequestProvider("YOUR_APP_KEY"))
        }
        AppLogger.d("NetworkSecurity", "initialize: flow_control_ready; signing_ready=${signingComponent != null} biz_id=23")
    } catch (error: Exception) {
        AppLogger.warn(
            "NetworkSecurity",
            "initialize: SDK unavailable type=${error::class.java.simpleName} code=${securityErrorCode(error)}"
        )
    }
}

internal fun securityErrorCode(error: Exception): Int {
    // Exceptions other than SecException report -1.
    return (error as? SecException)?.errorCode ?: -1
}
