package mtop.gateway

import android.content.Context
import android.util.Log
import mtopsdk.mtop.domain.EnvModeEnum
import mtopsdk.mtop.intf.Mtop
import mtopsdk.mtop.intf.a_2

/**
 * 管理 app 进程内唯一 [Mtop] 实例的网关单例。
 *
 * 生命周期:
 * - [initialize] 创建实例, 已初始化时直接返回现有实例
 * - [getInstance] 获取已初始化的实例
 */
public object MtopGatewayManager {

    /** 内部实例名 */
    private const val INNER_NAME = "INNER"

    /**
     * Volatile so getInstance on other threads sees the instance once it is assigned.
     */
    @Volatile
    private var instance: Mtop? = null

    /**
     * 获取已初始化的 MtopGateway 单例.
     * 若未初始化返回 null.
     */
    fun getInstance(): Mtop? = instance

    /**
     * 初始化 MtopGateway 单例. 可多次调用, 初始化成功后不再重复创建.
     *
     * @param context Android Context, 使用其 ApplicationContext
     * @param appVersion 当前 App 版本号
     * @param appKeyIndex keyStore 索引
     * @param secondIndex 二级 keyStore 索引
     * @param ttid TTID 参数, 不传则留空
     * @param env 环境, 默认 ONLINE
     * @return 初始化成功或已初始化则返回 Mtop 实例, 失败返回 null
     */
    fun initialize(
        context: Context,
        appVersion: String,
        appKeyIndex: Int = 0,
        secondIndex: Int = 0,
        ttid: String = "",
        env: EnvModeEnum = EnvModeEnum.ONLINE
    ): Mtop? {
        if (instance != null) {
            Log.d("MtopGatewayManager", "initialize: already initialized, skip")
            return instance
        }
        return try {
            // Both calls use INNER_NAME, the same name Mtop.instance is created under below.
            a_2.b(INNER_NAME, appKeyIndex, secondIndex)
            a_2.c(INNER_NAME, appVersion)
            // Uses the application context so the singleton never holds an Activity.
            val mtop = Mtop.instance(INNER_NAME, context.applicationContext, ttid)
            // 仅非 ONLINE 环境需要切换
            if (env != EnvModeEnum.ONLINE) {
                mtop.x(env)
            }
            // Assigned only after setup completes, so a failure leaves it null and a later call
            // tries again.
            instance = mtop
            Log.i("MtopGatewayManager", "initialize: success, env=$env, appVersion=$appVersion, appKeyIndex=$appKeyIndex")
            mtop
        } catch (t: Throwable) {
            Log.e("MtopGatewayManager", "initialize: failed", t)
            null
        }
    }
}
