/*
 * Lazily creates one process-wide AuthRepository behind double-checked locking; getStorage throws
 * until initialize has run.
 */
package app.devicephone

import android.content.Context
import com.tencent.mmkv.MMKV

/**
 * 持有 Application 启动时初始化的 [AuthRepository] 单例。
 *
 * - [initialize] 在 Application.onCreate 里调用一次：初始化 MMKV（根目录 `<noBackupFilesDir>/mmkv`）并创建存储。
 * - [getStorage] 供业务层拿实例；未初始化时抛 [IllegalStateException]。
 */
object SecureTokenStorageHolder {

    @Volatile
    private var storage: AuthRepository? = null

    /** 幂等初始化。Application.onCreate 调一次。 */
    fun initialize(context: Context) {
        if (storage != null) return
        synchronized(this) {
            if (storage != null) return
            // MMKV is initialized before MmkvTokenStorage is constructed; noBackupFilesDir keeps
            // these files out of Android auto backup.
            MMKV.initialize(context, "${context.noBackupFilesDir.absolutePath}/mmkv")
            storage = MmkvTokenStorage(context)
        }
    }

    fun getStorage(): AuthRepository =
        checkNotNull(storage) {
            "SecureTokenStorage 未初始化。Application.onCreate 里调一次 " +
                "initializeAndroidSecureTokenStorage(this)。"
        }
}
