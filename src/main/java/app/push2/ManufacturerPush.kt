/*
 * Registers the device with several phone makers' push services through AgooAssist and routes each
 * result to PushEventHandler. initialize starts AssistManager once with assistCallback, whose
 * handlers check credentials and call each vendor SDK; the credentials are either passed in or
 * read from manifest meta-data. Tokens returned directly (Huawei) or through listeners (Vivo's
 * getRegId, oppoCallback) go to handleToken, which notifies PushEventHandler and reports the token
 * to AssistManager. Every failure path ends in logRegistrationFailure, and retryTokenReport
 * re-runs the last token report. The only mutable state is the initialized flag.
 */
package app.push2

import accs.init.PushEventHandler
import ae.a_2
import ae.b_2
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import com.vivo.push.util.VivoPushException
import com.xiaomi.mipush.sdk.m_2
import org.android.agoo.assist.AssistCallback
import org.android.agoo.assist.AssistManager
import we.c_2

object ManufacturerPush {
    @Volatile
    private var initialized = false

    private fun logMissingCredentials(
        vendor: String,
    ) {
        Log.w("ManufacturerPush", "manufacturer credentials missing: vendor=$vendor, skip")
    }

    /**
     * A missing key, missing metadata or any lookup error yields an empty string, which callers
     * treat as missing credentials; otherwise the value is stringified and has "appid=" and then
     * "appkey=" stripped from its start.
     */
    private fun readMetaData(context: Context, key: String): String =
        runCatching {
            val applicationInfo =
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA,
                )
            applicationInfo.metaData
                ?.get(key)
                ?.toString()
                .orEmpty()
                .removePrefix("appid=")
                .removePrefix("appkey=")
        }.getOrDefault("")

    /**
     * Tokens of 8 characters or fewer become "***"; longer ones keep four characters at each end,
     * so a 12-character "abcdefghijkl" logs as "abcd...ijkl".
     */
    private fun maskToken(token: String): String =
        if (token.length <= 8) {
            "***"
        } else {
            "${token.take(4)}...${token.takeLast(4)}"
        }

    /**
     * Every failure is both logged and forwarded to PushEventHandler; -1 is the code used when no
     * vendor code is available.
     */
    private fun logRegistrationFailure(
        vendor: String,
        code: Int,
        message: String?,
        error: Throwable?,
    ) {
        Log.e("ManufacturerPush", "manufacturer registration failed: vendor=$vendor, code=$code, message=$message", error)
        PushEventHandler.onManufacturerRegisterFailure(vendor, code, message)
    }

    private fun handleToken(
        vendor: String,
        token: String?,
    ) {
        // A null or blank token is reported as a failure with code -1 and nothing is registered.
        if (token.isNullOrBlank()) {
            logRegistrationFailure(vendor, -1, "empty registration token", null)
            return
        }
        Log.i("ManufacturerPush", "reportToken: vendor=$vendor, token=${maskToken(token)}")
        // PushEventHandler is told before the Agoo report, so if reportToken throws, the same
        // vendor receives both a registered event and a failure event.
        PushEventHandler.onManufacturerRegistered(vendor, token)
        runCatching { AssistManager.reportToken(token) }
            .onFailure { error ->
                logRegistrationFailure(
                    vendor = vendor,
                    code = -1,
                    message = "report token to Agoo failed",
                    error = error,
                )
            }
    }

    /**
     * Double-checked: the flag is set before AssistManager.init so that concurrent or nested calls
     * return at once, and it is reset if init throws so a later call can try again.
     */
    fun initialize(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return

            initialized = true
            runCatching {
                AssistManager.init(context.applicationContext, assistCallback)
                Log.i("ManufacturerPush", "initialize: AgooAssist registration requested")
            }.onFailure { error ->
                initialized = false
                Log.e("ManufacturerPush", "initialize: AgooAssist failed", error)
            }
        }
    }

    /**
     * Never throws; errors from retryLastTokenReport are only logged.
     */
    fun retryTokenReport() {
        runCatching {
            AssistManager.retryLastTokenReport()
        }.onSuccess {
            Log.i("ManufacturerPush", "onAgooRegistered: manufacturer token binding retried")
        }.onFailure { error ->
            Log.e("ManufacturerPush", "onAgooRegistered: retry failed", error)
        }
    }

    /**
     * Receives per-vendor registration requests from AssistManager; each handler skips with a
     * warning when credentials are blank and turns any thrown error into a registration failure.
     */
    private val assistCallback =
        object : AssistCallback {
            override fun onRegisterXiaomi(
                context: Context,
                xmAppId: String,
                xmAppKey: String,
            ) {
                if (xmAppId.isBlank() || xmAppKey.isBlank()) {
                    logMissingCredentials("XIAOMI")
                    return
                }
                // m_2.I receives the credentials; this handler only logs the request and passes no
                // token to handleToken.
                runCatching {
                    m_2.I(
                        context,
                        xmAppId,
                        xmAppKey,
                    )
                    Log.i("ManufacturerPush", "registerXiaomi: requested")
                }.onFailure { error ->
                    logRegistrationFailure("XIAOMI", -1, error.message, error)
                }
            }

            override fun onRegisterHuawei(
                context: Context,
                hwAppId: String,
            ) {
                if (hwAppId.isBlank()) {
                    logMissingCredentials("HUAWEI")
                    return
                }
                runCatching {
                    // getToken returns the token directly, so it goes straight to handleToken; an
                    // ApiException contributes its statusCode as the failure code, and other
                    // errors use -1.
                    val token =
                        HmsInstanceId
                            .getInstance(context)
                            .getToken(hwAppId, "HCM")
                    handleToken("HUAWEI", token)
                }.onFailure { error ->
                    val code = (error as? ApiException)?.statusCode ?: -1
                    logRegistrationFailure("HUAWEI", code, error.message, error)
                }
            }

            override fun onRegisterOppo(
                context: Context,
                oppoAppKey: String,
                oppoAppSecret: String,
            ) {
                if (oppoAppKey.isBlank() || oppoAppSecret.isBlank()) {
                    logMissingCredentials("OPPO")
                    return
                }
                runCatching {
                    HeytapPushManager.init(context, false)
                    // The return leaves onRegisterOppo from inside the inline runCatching, so an
                    // unsupported device gets only a warning, not a failure event.
                    if (!HeytapPushManager.isSupportPush(context)) {
                        Log.w("ManufacturerPush", "registerOppo: OPush is not supported on this device")
                        return
                    }
                    // The outcome of this call arrives in oppoCallback, not here.
                    HeytapPushManager.register(context, oppoAppKey, oppoAppSecret, oppoCallback)
                    Log.i("ManufacturerPush", "registerOppo: requested")
                }.onFailure { error ->
                    logRegistrationFailure("OPPO", -1, error.message, error)
                }
            }

            override fun onRegisterVivo(context: Context) {
                // Vivo credentials come from manifest meta-data rather than from the callback
                // arguments.
                if (readMetaData(context, "com.vivo.push.app_id").isBlank() ||
                    readMetaData(context, "com.vivo.push.api_key").isBlank()
                ) {
                    logMissingCredentials("VIVO")
                    return
                }
                try {
                    val client = PushClient.getInstance(context)
                    if (!client.isSupport) {
                        Log.w("ManufacturerPush", "registerVivo: Vivo Push is not supported on this device")
                        return
                    }
                    client.initialize(PushConfig.Builder().build())
                    // Registration takes two asynchronous steps: turnOnPush must report code 0
                    // before getRegId is asked for the id, and any other code is reported as a
                    // failure with that code.
                    client.turnOnPush { code ->
                        if (code == 0) {
                            client.getRegId(
                                object : IPushQueryActionListener {
                                    override fun onSuccess(registrationId: String) {
                                        handleToken("VIVO", registrationId)
                                    }

                                    override fun onFail(code: Int) {
                                        logRegistrationFailure("VIVO", code, "getRegId failed", null)
                                    }
                                },
                            )
                        } else {
                            logRegistrationFailure("VIVO", code, "turnOnPush failed", null)
                        }
                    }
                    // Logged once the request is issued, possibly before either callback has run.
                    Log.i("ManufacturerPush", "registerVivo: requested")
                } catch (error: VivoPushException) {
                    logRegistrationFailure("VIVO", -1, error.message, error)
                } catch (error: Throwable) {
                    logRegistrationFailure("VIVO", -1, error.message, error)
                }
            }

            override fun onRegisterFlyme(
                context: Context,
                mzAppId: String,
                mzAppKey: String,
            ) {
                if (mzAppId.isBlank() || mzAppKey.isBlank()) {
                    logMissingCredentials("MEIZU")
                    return
                }
                runCatching {
                    // c_2.c receives the Meizu credentials; no token is passed to handleToken
                    // here.
                    c_2.c(context, mzAppId, mzAppKey)
                    Log.i("ManufacturerPush", "registerFlyme: requested")
                }.onFailure { error ->
                    logRegistrationFailure("MEIZU", -1, error.message, error)
                }
            }

            override fun onRegisterHonor(context: Context) {
                val appId = readMetaData(context, "com.hihonor.push.app_id")
                if (appId.isBlank()) {
                    logMissingCredentials("HONOR")
                    return
                }
                runCatching {
                    // The anonymous a_2 forwards the code and message it receives in a() to
                    // logRegistrationFailure.
                    b_2.a().b(
                        object : a_2 {
                            override fun a(code: Int, msg: String?) =
                                logRegistrationFailure("HONOR", code, msg, null)
                        },
                    )
                    Log.i("ManufacturerPush", "registerHonor: requested")
                }.onFailure { error ->
                    logRegistrationFailure("HONOR", -1, error.message, error)
                }
            }
        }

    /**
     * Receives OPush results for the register call made in onRegisterOppo.
     */
    private val oppoCallback =
        object : ICallBackResultService {
            override fun onRegister(
                code: Int,
                registerId: String?,
                packageName: String?,
                callBackResult: String?,
            ) {
                // Success needs code 0 and a non-blank id; otherwise the callback's code is
                // reported as a failure.
                if (code == 0 && !registerId.isNullOrBlank()) {
                    handleToken("OPPO", registerId)
                } else {
                    logRegistrationFailure("OPPO", code, packageName, null)
                }
            }

            override fun onUnRegister(
                code: Int,
                packageName: String?,
                callBackResult: String?,
            ) {
                // Unregistration, status queries and push-time results are only logged or ignored.
                Log.i("ManufacturerPush", "registerOppo.onUnRegister: code=$code")
            }

            override fun onGetPushStatus(
                code: Int,
                status: Int,
            ) {
                Log.d("ManufacturerPush", "registerOppo.onGetPushStatus: code=$code, status=$status")
            }

            override fun onGetNotificationStatus(
                code: Int,
                status: Int,
            ) {
                Log.d("ManufacturerPush", "registerOppo.onGetNotificationStatus: code=$code, status=$status")
            }

            override fun onError(
                code: Int,
                msg: String?,
                packageName: String?,
                callBackResult: String?,
            ) {
                // Errors reported by OPush are forwarded as registration failures with their code
                // and message.
                logRegistrationFailure("OPPO", code, msg, null)
            }

            override fun onSetPushTime(
                code: Int,
                result: String?,
            ) = Unit
        }
}
