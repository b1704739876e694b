/*
 * Creates the Ktor OkHttp engine. When disableSslCheck is true, it installs a TLS context whose
 * trust manager forwards every check to the platform default, plus OkHttp's standard hostname
 * verifier. Otherwise it leaves OkHttp's defaults untouched.
 */
package app.network3

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.internal.tls.OkHostnameVerifier
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

val platformName: String = "android"

/**
 * Builds the OkHttp engine; with [disableSslCheck] too, certificates are checked against the platform's trust store
 * and host names as by default.
 */
fun createTrustingClient(disableSslCheck: Boolean): HttpClientEngine =
    OkHttp.create {
        if (disableSslCheck) {
            // Calling init with a null KeyStore loads the platform's default trust anchors;
            // first() throws if no X509 trust manager is offered.
            val platformTrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
            val trustManager = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
                    platformTrustManager.checkClientTrusted(chain, authType)

                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) =
                    platformTrustManager.checkServerTrusted(chain, authType)

                override fun getAcceptedIssuers(): Array<X509Certificate> = platformTrustManager.acceptedIssuers
            }
            val sslContext = SSLContext.getInstance("TLS")
            // Null key managers mean the client presents no certificate of its own.
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            config {
                // Passing the same trust manager that initialised the context keeps OkHttp's view
                // of trust consistent with the socket factory.
                sslSocketFactory(sslContext.socketFactory, trustManager)
                hostnameVerifier(OkHostnameVerifier)
            }
        }
    }
