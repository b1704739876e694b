/*
 * Keeps at most one pending share string in SharedPreferences under a single key. Save overwrites
 * the earlier value and clear removes it, and both write through apply. Read returns null when
 * nothing is stored.
 */
package app.share2

import android.content.SharedPreferences

/** 持久化待执行的分享请求. */
internal class PendingShareStore(private val sp: SharedPreferences) : PendingStore {
    /**
     * 持久化 pending 请求.
     */
    override fun save(value: String) {
        sp.edit().putString(KEY_PENDING_SHARE, value).apply()
    }

    /**
     * 清理已处理的 pending 请求.
     */
    override fun clear() {
        sp.edit().remove(KEY_PENDING_SHARE).apply()
    }

    /**
     * 读取 pending 请求.
     */
    override fun read(): String? = sp.getString(KEY_PENDING_SHARE, null)

    private companion object {
        private const val KEY_PENDING_SHARE = "pending"
    }
}
