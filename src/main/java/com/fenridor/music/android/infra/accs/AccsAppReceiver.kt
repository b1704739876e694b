/*
 * Answers ACCS service lookups from a one-entry map that links HappyShrimpAccsService's id to its
 * class name, and logs every other receiver callback. onBindApp is the only callback with an
 * effect: it runs the onAppBound lambda that the creator supplied.
 */
package com.fenridor.music.android.infra.accs

import android.util.Log
import com.taobao.accs.IAppReceiver

class AccsAppReceiver(
    private val onAppBound: () -> Unit,
) : IAppReceiver {
    companion object {
        /**
         * The map is built once in the companion, and getAllServices returns this same instance.
         */
        private val SERVICES: Map<String, String> = mapOf(
            HappyShrimpAccsService.serviceId() to HappyShrimpAccsService::class.java.name,
        )
    }

    override fun getAllServices(): Map<String, String> = SERVICES

    override fun getService(serviceId: String?): String {
        // Null and blank ids return an empty string, just as unknown ids do through orEmpty,
        // because the return type is non-null.
        if (serviceId.isNullOrBlank()) {
            return ""
        }
        return SERVICES[serviceId].orEmpty()
    }

    override fun onBindApp(errorCode: Int) {
        Log.d("AccsAppReceiver", "onBindApp: errorCode=$errorCode")
        // Any errorCode other than 200 is only logged, and onAppBound is not called.
        if (errorCode == 200) {
            onAppBound()
        }
    }

    override fun onUnbindApp(errorCode: Int) {
        Log.d("AccsAppReceiver", "onUnbindApp: errorCode=$errorCode")
    }

    override fun onBindUser(userId: String?, errorCode: Int) {
        // Only whether a user id is present is logged, never the id itself.
        Log.d("AccsAppReceiver", "onBindUser: userPresent=${!userId.isNullOrBlank()}, errorCode=$errorCode")
    }

    override fun onUnbindUser(errorCode: Int) {
        Log.d("AccsAppReceiver", "onUnbindUser: errorCode=$errorCode")
    }

    override fun onData(userId: String?, dataId: String?, data: ByteArray?) {
        Log.d(
            "AccsAppReceiver",
            "onData: userId=$userId, dataId=$dataId, payloadSize=${data?.size ?: 0}",
        )
    }

    override fun onSendData(dataId: String?, errorCode: Int) {
        Log.d("AccsAppReceiver", "onSendData: dataId=$dataId, errorCode=$errorCode")
    }
}
