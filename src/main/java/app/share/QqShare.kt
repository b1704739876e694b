package app.share

import app.share.api.SharePlatform

/**
 * Share object for QQ.
 */
internal class QqShare(
    client: ShareRouter2,
    appName: String,
    fallbackImagePath: () -> String?,
) : ShareRequestHandler2(
    platform = SharePlatform.QQ,
    client = client,
    appName = appName,
    fallbackImagePath = fallbackImagePath,
)
