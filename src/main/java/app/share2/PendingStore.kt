/*
 * Callers save one serialized request, read it back, and clear it.
 */
package app.share2

/** 待执行分享请求的持久化存储: 保存一段序列化后的文本. */
interface PendingStore {
    fun save(value: String)

    fun clear()

    fun read(): String?
}
