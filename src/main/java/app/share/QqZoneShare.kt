package app.share

import app.share.api.SharePlatform

/**
 * QQ 空间渠道的 [ShareRequestHandler] 薄包装。
 */
internal class QqZoneShare(
  client: QqShareClient,
  appName: String,
  fallbackImagePath: () -> String?
) : ShareRequestHandler2(
  channel = SharePlatform.QQ_ZONE,
  client = client,
  appName = appName,
  fallbackImagePath = fallbackImagePath
)
