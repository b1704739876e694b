package app.analytics2

/**
 * 业务事件：单一 data class，事件类型由 [EventType] 字段表示。
 *
 * eventId：事件名（如 `popup_open` / `template_share_icon` / `generate_start_api`）
 * dimensions：业务维度（如 `song_id` / `template_id`）
 * extras：附加字段，默认为空
 * pageParams：页面参数（页面名、来源等），默认为空
 */
data class BusinessTelemetryEvent(
    val eventId: String,
    val type: EventType,
    val dimensions: Map<String, Any?> = emptyMap(),
    val extras: Map<String, Any?> = emptyMap(),
    val pageParams: Map<String, String?> = emptyMap()
)
