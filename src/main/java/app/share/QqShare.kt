package app.share

import app.share.api.SharePlatform

/**
 * Share object for QQ.
 */
internal class QqShare(
    client: QqShareRouter,
    appName: String,
    fallbackImagePath: () -> String?,
) : ShareRequestHandler2(
    channel = SharePlatform.QQ,
    client = client,
    appName = appName,
    fallbackImagePath = fallbackImagePath,
)
