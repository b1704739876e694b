/*
 * Keeps one ReportHandler, set by setService, and asks it to produce a WechatMusicShareSignature.
 */
package community

import app.share.result.Result2

object ServiceProvider {
    private var service: ReportHandler? = null

    fun setService(service: ReportHandler) {
        this.service = service
    }

    suspend fun loadFromService(input: WechatMusicShareSignInput): WechatMusicShareSignature? {
        // Null comes back if no handler is set, the result isn't Success, or its value has another
        // type.
        val service = service ?: return null
        val result = service.handle(input)
        return if (result is Result2.Success<*>) result.value as? WechatMusicShareSignature else null
    }
}
