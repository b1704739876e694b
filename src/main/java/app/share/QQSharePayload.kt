package app.share

import app.share.api.SharePlatform

/**
 * QQ 和 QQ 空间共同消费的分享输入。
 */
internal data class QqSharePayload(
  val requestId: String,
  val channel: SharePlatform,
  val type: ShareContentType,
  val title: String,
  val summary: String,
  val targetUrl: String,
  val audioUrl: String?,
  val imageUrl: String?,
  val localImagePath: String?,
  val appName: String
)
