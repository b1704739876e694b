/*
 * Holds the pending share requests in one field. getPlatforms returns the same list object that
 * setPlatforms last stored, without copying or merging it.
 */
package app.share2

import app.share.api.PendingSocialShareRequest
import app.share.api.ShareConfig

/**
 * 内存中的待发送请求列表。
 *
 * 初始为空，每次设置都会整体覆盖。
 */
internal class InMemoryRequestHolder : ShareConfig {

    private var requests: List<PendingSocialShareRequest> = emptyList()

    override fun getPlatforms(): List<PendingSocialShareRequest> = requests

    override fun setPlatforms(requests: List<PendingSocialShareRequest>) {
        this.requests = requests
    }
}
