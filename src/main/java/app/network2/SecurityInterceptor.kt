/*
 * Adds security headers to outgoing requests and turns response headers into a
 * NetworkSecurityAction, with both steps gated on ConsentStore.allowsReporting. prepareRequest
 * collects the utdid, x5sec cookies, the flow-control plugin version and, when signing input is
 * given, the unified security component's factors. processResponse asks the flow-control component
 * whether the headers need handling and, if so, posts processFCContent to the main thread. There,
 * FcActionCallback maps the SDK's main and sub actions onto the result. SDK exceptions are caught
 * and logged, leaving a PassThrough result or fewer headers.
 */
package app.network2

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import app.device.UtdidProvider
import app.device2.ConsentStore
import app.log.AppLogger
import app.network3.Header
import app.network3.NetworkSecurityAction
import app.network3.NetworkSecurityRequest
import app.network3.NetworkSecuritySigningInput
import app.network3.NetworkService
import app.network3.ResponseCallback
import app.network3.ResultAction
import com.alibaba.wireless.security.open.middletier.IUnifiedSecurityComponent
import com.alibaba.wireless.security.open.middletier.fc.FCAction
import com.alibaba.wireless.security.open.middletier.fc.IFCActionCallback
import com.alibaba.wireless.security.open.middletier.fc.IFCComponent
import java.util.Locale

/**
 * securityComponent may be null; only the signing step uses it, and then requireNotNull throws
 * inside a try, so the request simply lacks signing headers.
 */
internal class SecurityInterceptor(
    private val application: Application,
    private val flowControl: IFCComponent,
    private val securityComponent: IUnifiedSecurityComponent?,
) : NetworkService {
    /**
     * Bound to the main looper, so the posted SDK work runs later and the callback may fire after
     * processResponse has returned.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun processResponse(
        fcType: Int,
        headers: List<Header>,
        callback: ResponseCallback,
    ) {
        // Reported whenever processing is skipped or an SDK call throws.
        val defaultAction = NetworkSecurityAction(ResultAction.PassThrough)
        if (!ConsentStore.allowsReporting()) {
            callback.onResult(defaultAction)
            return
        }
        // Names are lowercased with Locale.ROOT, so repeated headers merge: 'X-A: 1' and 'x-a: 2'
        // give {x-a=[1, 2]}. The values are copied into a HashMap with ArrayList values for both
        // SDK calls.
        val headerValues = HashMap(
            headers.groupBy(
                keySelector = { it.name.lowercase(Locale.ROOT) },
                valueTransform = Header::value,
            ).mapValues { entry -> ArrayList(entry.value) },
        )
        try {
            // KVL describes the map as key to value list; a false verdict answers at once without
            // posting.
            if (!flowControl.needFCProcessOrNot(fcType, headerValues, IFCComponent.ResponseHeaderType.KVL)) {
                callback.onResult(defaultAction)
                return
            }
            // The flow-control SDK handles the response content on the main thread.
            val posted = handler.post {
                try {
                    // This runs on the main thread outside the outer try, so its own catch is
                    // needed to still answer the callback on failure.
                    flowControl.processFCContent(fcType, headerValues, FcActionCallback(callback), IFCComponent.ResponseHeaderType.KVL)
                } catch (error: Exception) {
                    AppLogger.info("NetworkSecurity", "processResponse: SDK failure type=${error.javaClass.simpleName} code=${securityErrorCode(error)}")
                    callback.onResult(defaultAction)
                }
            }
            // post returns false when the main looper is exiting; the runnable will not run, so
            // the fallback is reported here.
            if (!posted) callback.onResult(defaultAction)
        } catch (error: Exception) {
            AppLogger.info("NetworkSecurity", "needFCProcessOrNot: SDK failure type=${error.javaClass.simpleName} code=${securityErrorCode(error)}")
            callback.onResult(defaultAction)
        }
    }

    override fun prepareRequest(
        request: NetworkSecurityRequest,
        signingInput: NetworkSecuritySigningInput?,
    ): List<Header> {
        // Without consent no header at all is added, not even the utdid.
        if (!ConsentStore.allowsReporting()) return emptyList()
        val result = mutableListOf<Header>()
        val utdid = UtdidProvider.getUtdid(application)
        if (utdid.isNotBlank()) result.add(Header("x-utdid", utdid))

        // For example, 'a=1; x5sec=abc; x5sec=' yields 'x5sec=abc': parts are trimmed, kept only
        // when the name is exactly x5sec and the value is not blank, then rejoined. A null cookie
        // string becomes empty and adds no header.
        try {
            // Forward only non-empty x5sec verification cookies.
            val cookieHeader = CookieManager.getInstance().getCookie(request.url).orEmpty()
                .split(';')
                .map(String::trim)
                .filter { it.substringBefore('=') == "x5sec" && it.substringAfter('=', "").isNotBlank() }
                .joinToString("; ")
            if (cookieHeader.isNotEmpty()) result.add(Header("Cookie", cookieHeader))
        } catch (error: Exception) {
            // A failure here only logs; the utdid header already added is kept.
            AppLogger.info("NetworkSecurity", "prepareRequest: verification cookie unavailable type=${error.javaClass.simpleName}")
        }

        try {
            // The add call returns true, so let yields non-null and the elvis log runs only for a
            // null or empty version.
            flowControl.fcPluginVersion?.takeIf { it.isNotEmpty() }?.let {
                result.add(Header("x-bx-version", it))
            } ?: AppLogger.info("NetworkSecurity", "getPluginVersion: empty_result code=-1")
        } catch (error: Exception) {
            AppLogger.info("NetworkSecurity", "getPluginVersion: SDK failure type=${error.javaClass.simpleName} code=${securityErrorCode(error)}")
        }

        // Without signing input the headers gathered so far are returned.
        val input = signingInput ?: return result
        try {
            // These three headers are added before the factor call, so they remain even if it
            // throws.
            result.add(Header("x-appkey", input.appKey))
            result.add(Header("x-pv", "6.3"))
            result.add(Header("x-t", request.timestampSeconds.toString()))
            // Throws IllegalArgumentException when the component is absent, which the catch below
            // logs.
            val factors = requireNotNull(securityComponent) { "Unified security component unavailable" }
                .getSecurityFactors(hashMapOf(
                    "authCode" to "",
                    "appkey" to input.appKey,
                    "bizId" to input.businessId,
                    "data" to input.data,
                    "env" to input.environment,
                    "api" to request.api,
                    "extendParas" to HashMap<String, String>(),
                    "flag" to 2,
                    "useWua" to false,
                ))
            // Every returned factor becomes a header under its own name, unfiltered.
            for ((name, value) in factors) result.add(Header(name, value))
            // Missing or empty required factors are only logged; the list is still returned.
            if (listOf("x-sign", "x-mini-wua", "x-umt", "x-sgext").any { factors[it].isNullOrEmpty() }) {
                AppLogger.info("NetworkSecurity", "prepareRequest: required_headers_missing code=-1")
            }
        } catch (error: Exception) {
            AppLogger.info("NetworkSecurity", "prepareRequest: SDK failure type=${error.javaClass.simpleName} code=${securityErrorCode(error)}")
        }
        return result
    }

    private class FcActionCallback(private val callback: ResponseCallback) : IFCActionCallback {
        override fun onAction(
            id: Long,
            action: FCAction.FCMainAction?,
            subActions: Long,
            extras: HashMap<Any?, Any?>?,
        ) {
            // A null or unlisted main action becomes PassThrough.
            val mainAction = when (action) {
                FCAction.FCMainAction.RETRY -> ResultAction.Retry
                FCAction.FCMainAction.TIMEOUT -> ResultAction.Timeout
                FCAction.FCMainAction.FAIL -> ResultAction.Fail
                else -> ResultAction.PassThrough
            }
            // subActions is a bit set; with the FL bit set and bx-sleep '1500', sleepMillis is
            // 1500, while a missing or non-numeric value gives 0.
            val sleepMillis = if (subActions and FCAction.FCSubAction.FL.value != 0L) {
                extras?.get("bx-sleep")?.toString()?.toLongOrNull() ?: 0L
            } else {
                0L
            }
            // The LOGIN and WUA bits become flags, and a negative sleep such as -5 is clamped to
            // 0.
            callback.onResult(
                NetworkSecurityAction(
                    mainAction = mainAction,
                    requiresLogin = subActions and FCAction.FCSubAction.LOGIN.value != 0L,
                    requiresWua = subActions and FCAction.FCSubAction.WUA.value != 0L,
                    sleepMillis = sleepMillis.coerceAtLeast(0L),
                ),
            )
        }

        /**
         * Only logged; the result arrives solely through onAction.
         */
        override fun onPreAction(id: Long, challengeUi: Boolean) {
            AppLogger.debug("NetworkSecurity", "processResponse: challenge_ui=$challengeUi")
        }
    }
}
