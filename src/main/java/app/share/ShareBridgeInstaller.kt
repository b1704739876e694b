/*
 * Builds the social share routing and installs it into SocialShareBridge. QQ privacy authorization
 * runs first on the IO dispatcher; if it throws, the error is logged and nothing is installed.
 * After that, the QQ, WeChat and Weibo clients are created and each SharePlatform is mapped to a
 * handler inside a ShareRouter. One QQ client serves both the QQ and QQ Zone handlers, and one
 * MusicVideoShareManager serves both WeChat handlers, which differ only in ShareScope. The Weibo
 * and QQ clients are also passed as lifecycle clients.
 */
package app.share

import android.app.Application
import app.coroutine.AppDispatchers
import app.coroutine.CoroutineLauncher
import app.log.AppLogger
import app.orange.RemoteConfig
import app.qq.QqSdk
import app.resources.ResourceIds
import app.share.api.SharePlatform
import app.share.api.SocialShareBridge

object ShareBridgeInstaller {
    /**
     * Both flags default to false when the remote config has no value, and they are handed on as
     * function references rather than booleans, so the manager is not tied to a value read at
     * install time.
     */
    private fun isWeChatMusicPlayerCardEnabled(): Boolean = RemoteConfig.getBoolean(
        "happyMusicAndroid",
        "enable_wechat_music_player_card",
        false
    )

    private fun isWeChatShareSignatureEnabled(): Boolean = RemoteConfig.getBoolean(
        "happyMusicAndroid",
        "enable_wechat_share_signature",
        false
    )
    
    suspend fun install(application: Application) {
        runCatching {
            CoroutineLauncher.runOn(AppDispatchers.io()) {
                QqSdk.setPrivacyAuthorized(true)
            }
        }.onFailure { error ->
            AppLogger.error(TAG, "privacy authorization failed, error=${error.javaClass.simpleName}")
            // This is a non-local return from install, because onFailure is inline, so no client
            // is created and the bridge stays uninstalled.
            return
        }
        val qqClient = QqShareClient(application, QQ_APP_ID)
        
        val musicVideoShareManager = MusicVideoShareManager(
            application = application,
            appId = WECHAT_APP_ID,
            isMusicPlayerCardEnabled = ::isWeChatMusicPlayerCardEnabled,
            isSignatureEnabled = ::isWeChatShareSignatureEnabled
        )
        val weiboClient = WeiboShareClient(application, WEIBO_APP_ID, WEIBO_REDIRECT_URL)
        val appName = application.getString(ResourceIds.APP_NAME)
        val appIconProvider = AppIconProvider(application)
        // The QQ handlers get a reference to the icon path getter as their fallback image, not a
        // path resolved now.
        val qqShare = QqShare(
            client = qqClient,
            appName = appName,
            fallbackImagePath = appIconProvider::getIconPath
        )
        val qqZoneShare = QqZoneShare(
            client = qqClient,
            appName = appName,
            fallbackImagePath = appIconProvider::getIconPath
        )
        
        SocialShareBridge.install(
            service = ShareRouter(
                adapters = mapOf(
                    SharePlatform.WEIBO to WeiboShareChannel(weiboClient),
                    SharePlatform.QQ to qqShare,
                    SharePlatform.QQ_ZONE to qqZoneShare,
                    SharePlatform.WEIXIN to WeChatShareHandler(
                        client = musicVideoShareManager,
                        destination = ShareScope.SESSION
                    ),
                    SharePlatform.WEIXIN_MOMENT to WeChatShareHandler(
                        client = musicVideoShareManager,
                        destination = ShareScope.TIMELINE
                    )
                ),
                lifecycleClients = listOf(weiboClient, qqClient)
            )
        )
        // This is reached only after SocialShareBridge.install returns without throwing.
        AppLogger.info(TAG, "mainland social share bridge installed")
    }
    
    private const val TAG = "SocialShareSDK"
    private const val QQ_APP_ID = "YOUR_QQ_APP_ID"
    private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    private const val WEIBO_APP_ID = "YOUR_WEIBO_APP_KEY"
    private const val WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html"
}
