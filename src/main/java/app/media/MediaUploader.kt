/*
 * Uploads a byte array to object storage in three ordered network steps and returns the
 * server-side id for the stored file. Upload first asks the backend for temporary storage
 * credentials and an object path prefix. It then signs and sends a PUT straight to the storage
 * host, and finally registers the stored key with the backend. Both backend calls share one base
 * URL and bearer token, which are read once at the start. Every failure surfaces as an exception
 * whose message is a one-line "stage=...,reason=..." string, logged before it is rethrown.
 */
package app.media

import android.util.Base64
import app.AppServices
import app.devicephone.SessionState
import app.log.Logger
import app.mediacache.HttpClientHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 上传流程：
 * 1. POST /api/v1/media/upload-signature -> STS 凭证
 * 2. PUT 到 OSS（使用 STS 临时凭证签名）
 * 3. POST /api/v1/media/create -> bizId
 */
object MediaUploader {
    /**
     * Both paths are appended to a base URL whose trailing slashes have been trimmed, so each
     * keeps its leading slash.
     */
    private const val SIGNATURE_URL = "/api/v1/media/upload-signature"
    private const val REGISTER_URL = "/api/v1/media/create"
    private const val APP_LANGUAGE = "zh-CN"

    /**
     * The same value goes into the signature request body and into the X-App-Id header of every
     * backend call.
     */
    private fun appId(): String = "YOUR_APP_ID"

    /**
     * Runs on the IO dispatcher because putObject and sendJson block on their HTTP calls. It
     * returns bizId only after all three steps succeed, and it uploads nothing if configuration or
     * login is missing.
     */
    suspend fun upload(
        bytes: ByteArray,
        mime: String,
        ext: String,
        dirCode: String,
        source: String,
    ): String = withContext(Dispatchers.IO) {
        Logger.d(
            "MediaUpload",
            "stage=started,size=${bytes.size},mime=$mime,ext=$ext"
        )
        try {
            // The URL is trimmed before the blank check, so a URL made only of slashes also counts
            // as not configured.
            val baseUrl = AppServices.endpointConfig.currentUrl().trimEnd('/').ifBlank {
                throw IOException("stage=configuration,reason=backend_not_configured")
            }
            // A token is found only when the session state is Granted and its access token is
            // non-blank; any other state fails before any network call.
            val token = (AppServices.authRepository.sessionState.value as? SessionState.Granted)
                ?.session?.accessToken?.ifBlank { null }
                ?: throw IOException("stage=authentication,reason=not_logged_in")

            // 1) 上传签名
            val signBody = JSONObject().put("appId", appId())
            val signResp = sendJson(
                stage = "signature",
                url = baseUrl + SIGNATURE_URL,
                body = signBody,
                token = token,
            )
            // The bucket, region and path prefix sit directly under data, while the three
            // credential fields sit one level deeper under credentials.
            val data = signResp.optJSONObject("data")
                ?: throw IOException("stage=signature,reason=missing_data")
            val credentials = data.optJSONObject("credentials")
                ?: throw IOException("stage=signature,reason=missing_credentials")

            val accessKeyId = credentials.requireString("accessKeyId", "signature")
            val accessKeySecret = credentials.requireString("accessKeySecret", "signature")
            val securityToken = credentials.requireString("securityToken", "signature")
            val bucket = data.requireString("bucket", "signature")
            val region = data.requireString("region", "signature")
            val pathPrefix = data.requireString("pathPrefix", "signature")

            // 2) OSS 上传（使用 STS 临时凭证做签名 PUT）
            val safeDir = dirCode.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
                .ifBlank { "upload" }
            // The prefix is joined with no separator added. For example, prefix "media/", dirCode
            // "a b/c" and ext "jpg" give "media/abc_<millis>_<1000..9999>.jpg", because the filter
            // drops the space and the slash.
            val ossKey = "$pathPrefix$safeDir" +
                "_${System.currentTimeMillis()}_${kotlin.random.Random.nextInt(1000, 10000)}.$ext"
            putObject(
                bucket = bucket,
                region = region,
                key = ossKey,
                contentType = mime,
                accessKeyId = accessKeyId,
                accessKeySecret = accessKeySecret,
                securityToken = securityToken,
                body = bytes,
            )

            // 3) 注册媒体记录，拿回 bizId
            val createBody = JSONObject()
                .put("ossKey", ossKey)
                .put("mime", mime)
                .put("source", source)
                .put("extInfo", "{}")
            val createResp = sendJson(
                stage = "register",
                url = baseUrl + REGISTER_URL,
                body = createBody,
                token = token,
            )
            // A missing data object reports missing_data, while a data object without a non-blank
            // bizId reports missing_field instead.
            val bizId = createResp.optJSONObject("data")
                ?.requireString("bizId", "register")
                ?: throw IOException("stage=register,reason=missing_data")
            Logger.d(
                "MediaUpload",
                "stage=succeeded,size=${bytes.size},mime=$mime"
            )
            bizId
        } catch (t: Throwable) {
            // Because Throwable is caught, cancellation is logged here as well, and every error is
            // rethrown unchanged to the caller.
            Logger.e(
                "MediaUpload",
                "stage=failed,reason=${errorMessage(t)}",
                t
            )
            throw t
        }
    }

    private fun putObject(
        bucket: String,
        region: String,
        key: String,
        contentType: String,
        accessKeyId: String,
        accessKeySecret: String,
        securityToken: String,
        body: ByteArray,
    ) {
        // OSS 签名：
        //   Signature = Base64(HMAC-SHA1(AccessKeySecret,
        //     VERB\nContent-MD5\nContent-Type\nDate\n[CanonicalizedOSSHeaders]CanonicalizedResource))
        //
        // x-oss-security-token 既放在 HTTP 头中，也纳入 CanonicalizedOSSHeaders。
        val httpDate = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
            // The same formatted string goes into both the signed text and the Date header, so the
            // two always match.
            timeZone = TimeZone.getTimeZone("GMT")
        }.format(Date())
        val md5 = "" // Content-MD5 留空
        val canonicalizedOssHeaders = "x-oss-security-token:$securityToken\n"
        val canonicalizedResource = "/$bucket/$key"
        // With type image/png and token T, the string reads "PUT", an empty line, "image/png", the
        // date, "x-oss-security-token:T", then "/bucket/key", all separated by newlines.
        val stringToSign = "PUT\n$md5\n$contentType\n$httpDate\n$canonicalizedOssHeaders$canonicalizedResource"
        val mac = Mac.getInstance("HmacSHA1").apply {
            init(SecretKeySpec(accessKeySecret.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        }
        val signature = Base64.encodeToString(
            mac.doFinal(stringToSign.toByteArray(Charsets.UTF_8)),
            Base64.NO_WRAP,
        )
        // The bucket and region from the signature response choose the host, and the key doubles
        // as the URL path.
        val url = "https://$bucket.$region.aliyuncs.com/$key"
        val request = Request.Builder()
            .url(url)
            .header("Content-Type", contentType)
            .header("Date", httpDate)
            .header("x-oss-security-token", securityToken)
            .header("Authorization", "OSS $accessKeyId:$signature")
            .put(body.toRequestBody(contentType.toMediaType()))
            .build()
        HttpClientHolder.client.newCall(request).execute().use { resp ->
            if (resp.code != 200) {
                // Only status 200 counts as success here; other 2xx codes also throw.
                throw IOException("stage=oss,http=${resp.code}")
            }
        }
    }

    private fun sendJson(stage: String, url: String, body: JSONObject, token: String): JSONObject {
        val request = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .header("X-App-Id", appId())
            .header("X-Language", APP_LANGUAGE)
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // The body is read before the status check so that error responses can supply their code
        // and message.
        HttpClientHolder.client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // A non-JSON error body becomes null here, so both code and message fall back to
                // "unknown".
                val errorJson = runCatching { JSONObject(text) }.getOrNull()
                val errorCode = errorJson?.optString("code").orEmpty().ifBlank { "unknown" }
                val errorMessage = errorJson?.optString("message").orEmpty().ifBlank { "unknown" }
                throw IOException(
                    "stage=$stage,http=${resp.code},code=${errorCode.sanitize()},message=${errorMessage.sanitize()}"
                )
            }
            // A successful empty body turns into an empty object, which upload later reports as
            // missing_data.
            return JSONObject(text.ifBlank { "{}" })
        }
    }

    /**
     * Since optString yields an empty string for an absent key, a missing field and a blank field
     * fail the same way.
     */
    private fun JSONObject.requireString(key: String, stage: String): String {
        return optString(key).ifBlank {
            throw IOException("stage=$stage,reason=missing_field,field=${key.sanitize()}")
        }
    }

    /**
     * When the message is null, the exception's simple class name is used instead.
     */
    private fun errorMessage(t: Throwable): String = (t.message ?: t::class.java.simpleName).sanitize()

    /**
     * Runs of CR, LF and tab each collapse into one space, and the result is cut to 180
     * characters, so each log entry stays on one line.
     */
    private fun String.sanitize(): String = replace(Regex("[\\r\\n\\t]+"), " ").take(180)
}
