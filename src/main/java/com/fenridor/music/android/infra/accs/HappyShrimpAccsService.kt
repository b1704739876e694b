/*
 * Receives ACCS callbacks for one service id and logs each of them; none of the shown methods read
 * a payload's contents. onAntiBrush, onConnected and onDisconnected log and then pass on to
 * TaoBaseService, while the rest only log. AccsAppReceiver reads serviceId() to map this id to the
 * class name.
 */
package com.fenridor.music.android.infra.accs

import android.util.Log
import com.taobao.accs.base.TaoBaseService

class HappyShrimpAccsService : TaoBaseService() {
    companion object {
        /**
         * AccsAppReceiver's service map is keyed by this value through serviceId(), so both always
         * agree.
         */
        private const val SERVICE_ID = "happyshrimp-accs-service"

        fun serviceId(): String = SERVICE_ID
    }

    override fun onData(
        serviceId: String?,
        userId: String?,
        dataId: String?,
        data: ByteArray?,
        info: ExtraInfo?,
    ) {
        // A null payload is reported as size 0.
        val payloadSize = data?.size ?: 0
        Log.d(
            "HappyShrimpAccsService",
            "onData: serviceId=$serviceId, userPresent=${!userId.isNullOrBlank()}, dataId=$dataId, payloadSize=$payloadSize",
        )
        // A mismatched id only adds a warning, and the method ends the same way in either case.
        if (serviceId != SERVICE_ID) {
            Log.w("HappyShrimpAccsService", "onData: ignore unexpected serviceId=$serviceId")
        }
    }

    override fun onBind(serviceId: String?, errorCode: Int, info: ExtraInfo?) {
        Log.d("HappyShrimpAccsService", "onBind: serviceId=$serviceId, errorCode=$errorCode")
    }

    override fun onUnbind(serviceId: String?, errorCode: Int, info: ExtraInfo?) {
        Log.d("HappyShrimpAccsService", "onUnbind: serviceId=$serviceId, errorCode=$errorCode")
    }

    override fun onSendData(dataId: String?, serviceId: String?, errorCode: Int, info: ExtraInfo?) {
        Log.d(
            "HappyShrimpAccsService",
            "onSendData: id=$dataId, serviceId=$serviceId, errorCode=$errorCode",
        )
    }

    override fun onAntiBrush(checkSuccess: Boolean, info: ExtraInfo?) {
        Log.d("HappyShrimpAccsService", "onAntiBrush: checkSuccess=$checkSuccess")
        // Calling super after logging keeps the base class's own handling of the check result.
        super.onAntiBrush(checkSuccess, info)
    }

    override fun onConnected(connectInfo: ConnectInfo?) {
        Log.d("HappyShrimpAccsService", "onConnected: connectInfo=$connectInfo")
        // The base class still receives connection changes after they are logged.
        super.onConnected(connectInfo)
    }

    override fun onDisconnected(connectInfo: ConnectInfo?) {
        Log.d("HappyShrimpAccsService", "onDisconnected: connectInfo=$connectInfo")
        super.onDisconnected(connectInfo)
    }

    override fun onResponse(
        dataId: String?,
        serviceId: String?,
        errorCode: Int,
        data: ByteArray?,
        info: ExtraInfo?,
    ) {
        // The response bytes and extra info are neither logged nor read.
        Log.d(
            "HappyShrimpAccsService",
            "onResponse: id=$dataId, serviceId=$serviceId, errorCode=$errorCode",
        )
    }
}
