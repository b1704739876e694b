/*
 * Registers a broadcast receiver on the application context for the single action named by the
 * contract. Each received intent's action, which may be null, is passed to the onReceive callback,
 * and the method returns a ShareInvocation holding this registrar and the receiver.
 */
package app.share

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

internal class AndroidReceiverRegistrar(
    private val application: Application,
) : ShareActionFactory {
    override fun createAction(
        contract: WeChatDynamicReceiverContract,
        onReceive: (String?) -> Unit,
    ): ReceiverRegistration {
        val receiver =
            object : ActionBroadcastReceiver() {
                override fun onReceive(
                    context: Context?,
                    intent: Intent?,
                ) {
                    onReceive(intent?.action)
                }
            }
        val filter = IntentFilter(contract.action)
        // On TIRAMISU and later, the contract's exported setting picks the receiver flag, while
        // older releases use the two-argument overload that takes no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val flag = if (contract.exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED
            application.registerReceiver(receiver, filter, flag)
        } else {
            @Suppress("DEPRECATION")
            application.registerReceiver(receiver, filter)
        }
        return ShareInvocation(this, receiver)
    }
}
