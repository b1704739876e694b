package app.analytics

/**
 * 单一出口：拿到已组装好的最终打点数据，透传给产品分析处理器。
 */
object EventDispatcher {

    /** 产品分析处理器：默认 no-op。 */
    @Volatile
    private var handler: (
        eventName: String,
        finalParameters: Map<String, String>,
    ) -> Unit = { _, _ -> }

    /**
     * @param eventName 事件名
     * @param finalParameters 已组装好的最终参数（含自定义维度与 ext）
     */
    fun dispatch(
        eventName: String,
        finalParameters: Map<String, String>,
    ) {
        // With the default no-op handler, dispatched events are discarded.
        handler(eventName, finalParameters)
    }
}
