package app.share2

/** 一条分享埋点: 事件名, 事件类别与 c1-c7 参数. */
data class AnalyticsEvent(
    val name: String,
    val category: String,
    val params: Map<String, String>,
)

/** 埋点的发送目标. */
fun interface EventSink {
    fun send(event: AnalyticsEvent)
}
