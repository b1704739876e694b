/*
 * Registers a single receiver for the refresh action through the factory and calls the callback
 * when that action arrives.
 */
package app.share

/**
 * 监听 `com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP` 广播并通知调用方。
 *
 * 每个实例仅注册一次, 由 [registered] 标记保护。
 */
class WeChatRefreshObserver(
  private val registrar: ShareActionFactory
) {

  private val lock = Any()
  private var registered = false
  private var registration: ReceiverRegistration? = null

  /**
   * 幂等安装。注册抛出异常时复位 [registered] 后重新抛出, 允许之后重试。
   */
  fun register(onRefresh: () -> Unit) {
    synchronized(lock) {
      if (registered) return
      // The flag is set inside the lock, but createAction runs outside it, so a concurrent second
      // call returns early instead of registering twice.
      registered = true
    }
    val reg = try {
      registrar.createAction(WeChatDynamicReceiverContract(WECHAT_REFRESH_ACTION, WECHAT_OPENSDK_EXPORTS_RECEIVER)) { action ->
        if (action == WECHAT_REFRESH_ACTION) onRefresh()
      }
    } catch (e: Throwable) {
      synchronized(lock) { registered = false }
      throw e
    }
    synchronized(lock) { registration = reg }
  }

  companion object {
    private const val WECHAT_REFRESH_ACTION =
      "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"

    /** 接收器以导出方式注册, 以便接收来自其他进程的广播。 */
    private const val WECHAT_OPENSDK_EXPORTS_RECEIVER = true
  }
}
