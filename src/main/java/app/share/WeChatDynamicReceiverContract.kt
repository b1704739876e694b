package app.share

/**
 * 动态广播接收器的注册参数: 监听的 action 以及接收器是否导出。
 */
data class WeChatDynamicReceiverContract(
  val action: String,
  val exported: Boolean
)
