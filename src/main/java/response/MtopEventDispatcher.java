package response;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import listener.FinishEvent;
import listener.MtopListener;
import mtopsdk.mtop.domain.MtopResponse;
import request.RequestContext;

/**
 * Delivers mtop results to the listener on the main thread: message 10 hands streamed data
 * (handleReceivedData), message 11 the final response (handleFinished), each carrying a
 * ResponseHolder.
 */
public final class MtopEventDispatcher {
    static final int ON_DATA_RECEIVED = 10;
    static final int ON_FINISHED = 11;

    private static volatile Handler handler;

    private MtopEventDispatcher() {
    }

    /**
     * A holder for the listener's callbacks; the caller sets its response. The event's response is
     * filled in as the default.
     */
    public static ResponseHolder obtainHolder(MtopListener listener, FinishEvent event, RequestContext requestContext) {
        ResponseHolder holder = new ResponseHolder(null, null, new context.RequestContext(listener));
        if (event != null) {
            holder.response = event.getMtopResponse();
        }
        return holder;
    }

    public static Handler getHandler() {
        if (handler == null) {
            synchronized (MtopEventDispatcher.class) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            if (!(msg.obj instanceof ResponseHolder)) {
                                return;
                            }
                            ResponseHolder holder = (ResponseHolder) msg.obj;
                            MtopResponse response = holder.response;
                            if (msg.what == ON_DATA_RECEIVED) {
                                holder.extra.handleReceivedData(response, null);
                            } else if (msg.what == ON_FINISHED) {
                                holder.extra.handleFinished(response, null);
                            }
                        }
                    };
                }
            }
        }
        return handler;
    }
}
