/*
 * Stores one AuthSession as JSON under a single key in an encrypted MMKV instance. The instance is
 * opened lazily on first use, with a key from SecureTokenStorage encoded as Base64. getSession,
 * loginWith and logout each switch to Dispatchers.IO and go through getOrCreateMmkv, so
 * MMKV.initialize must already have run; SecureTokenStorageHolder does this before constructing
 * this class.
 */
package app.devicephone

import android.content.Context
import android.util.Base64
import android.util.Log
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * 基于 MMKV 的 [AuthRepository]：会话以 JSON 形式存在加密的 MMKV 实例 `happyshrimp.auth` 中，
 * 加密密钥由 [SecureTokenStorage] 提供。所有读写都切到 IO 线程。
 */
internal class MmkvTokenStorage(appContext: Context) : AuthRepository {

    private val context = appContext

    /** 提供 MMKV 加密密钥。 */
    private val store = SecureTokenStorage(appContext)
    /**
     * ignoreUnknownKeys lets stored JSON that has extra fields still decode.
     */
    private val json: Json = Json { configureJson() }

    /** 懒创建的 MMKV 实例。 */
    @Volatile
    private var mmkv: MMKV? = null

    private fun JsonBuilder.configureJson() {
        ignoreUnknownKeys = true
    }

    private suspend fun getOrCreateMmkv(): MMKV {
        // The fast path returns the cached instance without switching dispatcher; creation and key
        // retrieval run on IO.
        return mmkv ?: withContext(Dispatchers.IO) {
            mmkv ?: run {
                val derivedKey = store.getOrCreateCryptKey()
                val keyString: String = Base64.encodeToString(derivedKey, Base64.NO_WRAP)
                val created = MMKV.mmkvWithID("happyshrimp.auth", 1, keyString)
                    ?: error("MMKV.mmkvWithID returned null; check MMKV.initialize was called")
                mmkv = created
                created
            }
        }
    }

    /** 读取已保存的 session；反序列化失败时清掉并返回 null。 */
    override suspend fun getSession(): AuthSession? = withContext(Dispatchers.IO) {
        val raw = getOrCreateMmkv().decodeString(KEY_SESSION) ?: return@withContext null
        try {
            // Any failure deletes the stored value, so later reads return null instead of failing
            // again.
            json.decodeFromString<AuthSession>(raw)
        } catch (e: Throwable) {
            Log.w("SecureTokenStorage", "Failed to deserialize AuthSession from MMKV; clearing", e)
            getOrCreateMmkv().removeValueForKey(KEY_SESSION)
            null
        }
    }

    /** 删除磁盘上的 session。 */
    override suspend fun logout() {
        withContext(Dispatchers.IO) {
            getOrCreateMmkv().removeValueForKey(KEY_SESSION)
        }
    }

    /** 序列化 session 并写入本地存储。 */
    override suspend fun loginWith(session: AuthSession) {
        withContext(Dispatchers.IO) {
            val s = json.encodeToString(session)
            getOrCreateMmkv().encode(KEY_SESSION, s)
        }
    }

    private companion object {
        private const val KEY_SESSION = "auth_session"
    }
}
