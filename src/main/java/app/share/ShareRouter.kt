/*
 * Sends each share request to the sender registered for its channel and keeps at most one pending
 * request per channel in a map guarded by `lock`. createTask registers the request before starting
 * the sender. The sender gets a wrapping listener that passes a result on only while its request
 * is still the current one for that channel. Activity lifecycle calls go to every lifecycle client
 * in list order.
 */
package app.share

import android.app.Activity
import android.content.Intent
import app.share.api.SharePlatform
import app.share.api.ShareActivityListener
import app.share.api.ShareErrorCode
import app.share.api.ShareResultListener
import app.share.api.ShareService
import app.share.api.ShareStatus
import app.share.api.SocialShareRequest
import app.share.result.Result2

/**
 * 路由 [SocialShareRequest] 到对应渠道的发送方, 并把回调桥接回调用方,
 * 同时转发各渠道客户端的 Activity 生命周期回调。
 *
 * **正在等待的请求**: 每个渠道同一时间只跟踪一个 [PendingRequest]。
 * [createTask] 在转发前将其注册到 [pending] 中,
 * 转发给发送方的内部监听器负责在调用方回调之前先清除 [pending]。
 */
class ShareRouter(
  private val adapters: Map<SharePlatform, ShareSender>,
  private val lifecycleClients: List<ShareActivityListener>
) : ShareService, ShareActivityListener {

  private val lock = Any()
  private val pending = mutableMapOf<SharePlatform, PendingRequest>()

  override fun isSupported(channel: SharePlatform): Boolean {
    // A channel with no adapter counts as unsupported; otherwise the adapter's own readiness
    // decides.
    return adapters[channel]?.isReady() ?: false
  }

  /**
   * 同一渠道的并发 createTask 调用会相互覆盖,
   * 被覆盖的等待者的回调以 [ShareStatus.UNKNOWN] 状态 + null errCode 触发。
   *
   * 发送方返回 Result2.Failure 时会撤销本次登记的等待请求。
   */
  override fun createTask(request: SocialShareRequest, listener: ShareResultListener): Result2<Unit> {
    val adapter = adapters[request.channel]
      ?: return ShareUrlUtils.toErrorResult(ShareErrorCode.SDK_LAUNCH_FAILED)

    val pendingRequest = PendingRequest(request.requestId, request.channel, listener)
    // `put` returns the previous entry, so registering the new waiter and taking the displaced one
    // happen in one locked step.
    val displaced = synchronized(lock) {
      pending.put(request.channel, pendingRequest)
    }
    // Called outside the lock, so the caller's callback never runs while `lock` is held.
    displaced?.listener?.onShareResult(
      displaced.requestId,
      displaced.channel,
      ShareStatus.UNKNOWN,
      null
    )
    // The request is registered before startShare, so a result reported while startShare runs
    // still finds its request current.
    return when (val result = adapter.startShare(request, PendingListener(pendingRequest))) {
      is Result2.Failure -> {
        removePendingIfCurrent(pendingRequest)
        result
      }
      else -> result
    }
  }

  override fun attachActivity(activity: Activity) {
    lifecycleClients.forEach { it.attachActivity(activity) }
  }

  override fun detachActivity(activity: Activity) {
    lifecycleClients.forEach { it.detachActivity(activity) }
  }

  override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // `any` stops at the first client that returns true, so later clients never see that result.
    return lifecycleClients.any { it.handleActivityResult(requestCode, resultCode, data) }
  }

  private fun removePendingIfCurrent(request: PendingRequest): Boolean {
    return synchronized(lock) {
      // Identity check, not equality: PendingRequest is a data class, so a newer request with the
      // same id, channel and listener would compare equal and be removed by mistake.
      if (pending[request.channel] !== request) return false
      pending.remove(request.channel)
      true
    }
  }

  private inner class PendingListener(
    private val pending: PendingRequest
  ) : ShareResultListener {
    override fun onShareResult(
      requestId: String,
      channel: SharePlatform,
      result: ShareStatus,
      errCode: ShareErrorCode?
    ) {
      // A displaced or already-cleared request gets false here, so its late results are dropped
      // and each caller is notified at most once.
      if (!removePendingIfCurrent(pending)) return
      pending.listener.onShareResult(requestId, channel, result, errCode)
    }
  }

  private data class PendingRequest(
    val requestId: String,
    val channel: SharePlatform,
    val listener: ShareResultListener
  )
}
