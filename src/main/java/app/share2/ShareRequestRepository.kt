package app.share2

import android.content.Context
import app.share.api.PendingSocialShareRequest
import app.share.api.SharePlatform
import app.share.api.ShareConfig
import app.share.api.ShareState
import hk.g_2
import tk.c_2
import tk.e_2
import tk.f0_2
import tk.g0_2
import tk.i0_2
import tk.l_2
import tk.m_2

class ShareRequestRepository(
    private val preferences: PendingStore,
) : ShareConfig {
    /**
     * The application context avoids holding on to whatever context the caller passed.
     */
    constructor(context: Context) : this(
        PendingShareStore(context.applicationContext.getSharedPreferences("happyshrimp.social-share.requests", Context.MODE_PRIVATE))
    )

    override fun getPlatforms(): List<PendingSocialShareRequest> {
        // A missing or blank stored payload reads as no pending requests.
        val payload = preferences.read().takeUnless { it.isNullOrBlank() } ?: return emptyList()
        // Any failure while parsing the stored payload yields an empty list rather than an
        // exception.
        return runCatching {
            m_2.l(c_2.d.f(payload)).mapNotNull { m_2.m(it).toPendingSocialShareRequest() }
        }.getOrDefault(emptyList())
    }

    override fun setPlatforms(requests: List<PendingSocialShareRequest>) {
        // An empty list clears storage instead of saving an empty array, so reads return empty
        // either way.
        if (requests.isEmpty()) {
            preferences.clear()
            return
        }
        val arrayBuilder = e_2()
        requests.forEach { request ->
            val objectBuilder = g0_2()
            l_2.c(objectBuilder, "request_id", request.requestId)
            // Channel and phase are stored by enum name, so renaming an entry drops stored
            // requests on read.
            l_2.c(objectBuilder, "channel", request.channel.name)
            l_2.c(objectBuilder, "phase", request.phase.name)
            l_2.b(objectBuilder, "started_at", request.startedAt.f())
            arrayBuilder.a(objectBuilder.a())
        }
        preferences.save(arrayBuilder.b().toString())
    }

    private fun f0_2.primitive(key: String): i0_2? = this[key]?.let { m_2.n(it) }

    // Entries with a missing, blank or unknown field are skipped.
    private fun f0_2.toPendingSocialShareRequest(): PendingSocialShareRequest? {
        val requestId = primitive("request_id")?.let { m_2.f(it) }?.takeIf { it.isNotBlank() } ?: return null
        val channel = primitive("channel")?.let { m_2.f(it) }?.let { value -> SharePlatform.entries.find { it.name == value } } ?: return null
        val phase = primitive("phase")?.let { m_2.f(it) }?.let { value -> ShareState.entries.find { it.name == value } } ?: return null
        val startedAt = primitive("started_at")?.let { m_2.q(it) } ?: return null
        return PendingSocialShareRequest(requestId, channel, phase, g_2.Companion.a(startedAt))
    }

    private companion object
}
