/*
 * Receives stream events for one MTOP request and hands the response to the wrapped listener,
 * either inline or by posting a message to the dispatcher handler. Both callbacks start with
 * resolveResponse, which drops events for a cancelled request, a null listener or a null event.
 * onFinished also fills the response trace's timing and, on the inline path, reports callback
 * start and end and closes the trace. The shared RequestContext is written with receiveDataTime
 * and processEndTime.
 */
package fennofen;

import android.text.TextUtils;

import listener.ApiConfig;
import listener.FinishEvent;
import listener.MtopListener;
import listener.StreamListener;
import logging.MtopLog;
import mtopsdk.mtop.domain.MtopResponse;
import request.RequestContext;
import response.MtopEventDispatcher;
import response.ResponseHolder;
import trace.ResponseDecorator;
import trace.ResponseTrace;
import trace.TraceReporter;

public class MtopStreamListener extends ListenerHolder implements StreamListener {


    protected MtopStreamListener(RequestContext context, MtopListener listener) {
        super(context, listener);
    }

    /**
     * Delivers received data; events that resolveResponse rejects are dropped after a log line.
     */
    @Override
    public void onReceiveData(FinishEvent fevent, Object o) {
        String apiKey = this.context.getApiKey();
        final MtopListener listener = this.listener;
        if (MtopLog.isLogEnable(MtopLog.LogLevel.InfoEnable)) {
            MtopLog.i("mtopsdk.MtopStreamListenerImpl", apiKey, "Mtop onReceiveData");
        }
        final MtopResponse mtopResponse = this.resolveResponse(fevent);
        if (mtopResponse == null) {
            MtopLog.e("mtopsdk.MtopStreamListenerImpl", apiKey, "The MtopResponse of MtopFinishEvent is null.");
            return;
        }
        // Only the first delivery stamps receiveDataTime; a value of zero or below means not yet
        // set, so later calls keep the original time.
        if (this.context.receiveDataTime <= 0L) {
            this.context.receiveDataTime = System.currentTimeMillis();
        }


        // The holder bundles listener, event and context so either delivery path below works on
        // the same object.
        final ResponseHolder handler = MtopEventDispatcher.obtainHolder(listener, fevent, this.context);
        handler.response = mtopResponse;
        // Response preparation and decoration happen only when the context names a response type.
        if (this.context.responseType != null) {
            if (TextUtils.isEmpty(mtopResponse.m())) {
                mtopResponse.A();
            }
            if (mtopResponse.t()) {
                ResponseDecorator.decorate(mtopResponse, this.context.responseType);
            }
        }
        final ApiConfig config = this.context.apiConfig;
        // Inline delivery when the config asks for the current thread or has its own handler;
        // otherwise message 10 carries the holder to the dispatcher handler.
        if (config.callbackOnCurrentThread || config.hasCustomHandler()) {
            if (MtopLog.isLogEnable(MtopLog.LogLevel.InfoEnable)) {
                MtopLog.i("mtopsdk.MtopStreamListenerImpl", apiKey, "onReceive: ON_FINISHED in self-defined handler.");
            }
            handler.extra.handleReceivedData(handler.response, null);
        }
        else {
            MtopEventDispatcher.getHandler().obtainMessage(10, (Object)handler).sendToTarget();
        }
    }

    /**
     * Delivers the final response and records how long each stage took before delivery.
     */
    @Override
    public void onFinished(FinishEvent fevent, Object o) {
        String apiKey = this.context.getApiKey();
        final MtopListener listener = this.listener;
        if (MtopLog.isLogEnable(MtopLog.LogLevel.InfoEnable)) {
            MtopLog.i("mtopsdk.MtopStreamListenerImpl", apiKey, "Mtop onFinished event received.");
        }
        final MtopResponse mtopResponse = this.resolveResponse(fevent);
        if (mtopResponse == null) {
            MtopLog.e("mtopsdk.MtopStreamListenerImpl", apiKey, "The MtopResponse of MtopFinishEvent is null.");
            return;
        }
        // Three timestamps split the work: before obtaining the holder, after it, and after
        // optional decoration.
        final long currentTimeMillis = System.currentTimeMillis();
        final ResponseHolder handler = MtopEventDispatcher.obtainHolder(listener, fevent, this.context);
        handler.response = mtopResponse;
        final long currentTimeMillis2 = System.currentTimeMillis();
            long currentTimeMillis3;
            // Decoration runs only when t() holds, a response type is set and p() is null;
            // otherwise the decorate span is zero.
            if (mtopResponse.t() && this.context.responseType != null && mtopResponse.p() == null) {
                ResponseDecorator.decorate(mtopResponse, this.context.responseType);
                currentTimeMillis3 = System.currentTimeMillis();
            } else {
            currentTimeMillis3 = currentTimeMillis2;
        }
        this.context.processEndTime = currentTimeMillis3;
        final ResponseTrace trace = mtopResponse.h();
        ResponseTrace.Timing timing;
        // Example: startTime 1000, responseTime 1300, first stamp 1350, second 1352, third 1360
        // give networkTime 300, waitTime 50, prepareTime 2, decorateTime 8, processTime 10 and
        // totalTime 360.
        if (trace != null) {
            timing = trace.getTiming();
            timing.networkTime = this.context.responseTime - this.context.startTime;
            timing.waitTime = currentTimeMillis - this.context.responseTime;
            timing.processTime = this.context.processEndTime - currentTimeMillis;
            timing.prepareTime = currentTimeMillis2 - currentTimeMillis;
            timing.decorateTime = timing.convertTime = currentTimeMillis3 - currentTimeMillis2;
            timing.elapsedTime = timing.totalTime = this.context.processEndTime - this.context.startTime;
            timing.traceTime = trace.currentTime() - trace.traceStartTime;
        }
        else {
            timing = null;
        }
        final ApiConfig config = this.context.apiConfig;
        // On the dispatcher path only onDispatch is reported here before message 11 carries the
        // holder; the callback-start, callback-end and endTrace calls below happen only on the
        // inline path.
        if (!config.callbackOnCurrentThread && !config.hasCustomHandler()) {
            if (trace != null) {
                TraceReporter.onDispatch(trace);
            }
            MtopEventDispatcher.getHandler().obtainMessage(11, (Object)handler).sendToTarget();
        }
        else {
            if (MtopLog.isLogEnable(MtopLog.LogLevel.InfoEnable)) {
                MtopLog.i("mtopsdk.MtopStreamListenerImpl", apiKey, "onReceive: ON_FINISHED in self-defined handler.");
            }
            final long currentTimeMillis4 = System.currentTimeMillis();
            if (trace != null) {
                TraceReporter.onCallbackStart(trace);
            }
            // Callback runs synchronously here, bracketed by trace start and end reports; endTrace
            // follows the callback end report.
            handler.extra.handleFinished(handler.response, null);
            if (trace != null) {
                TraceReporter.onCallbackEnd(trace);
                trace.endTrace();
            }
            if (MtopLog.isLogEnable(MtopLog.LogLevel.InfoEnable)) {
                // dataSize counts the elements of b()'s array, or 0 when it returns null.
                final long dataSize = (handler.response.b() != null) ? handler.response.b().length : 0L;
                final StringBuilder sb = new StringBuilder(128);
                sb.append("onReceive: ON_FINISHED in self-defined handler.");
                sb.append("doFinishTime=");
                sb.append(System.currentTimeMillis() - currentTimeMillis4);
                sb.append(", dataSize=");
                sb.append(dataSize);
                sb.append("; ");
                if (timing != null) {
                    sb.append(timing.toString());
                }
                MtopLog.i("mtopsdk.MtopStreamListenerImpl", apiKey, sb.toString());
            }
            if (trace != null) {
                trace.setDone(true);
            }
        }
    }

    /**
     * Returns the event's response, or null when the request is cancelled, the listener is missing
     * or the event is null; checks run in that order, so a cancelled request is logged as
     * cancelled even if the event is null too.
     */
    private MtopResponse resolveResponse(FinishEvent fevent) {
        final String apiKey = this.context.getApiKey();

        if (this.context.isCancelled()) {
            if (MtopLog.isLogEnable(MtopLog.LogLevel.ErrorEnable)) {
                MtopLog.e("mtopsdk.MtopStreamListenerImpl", apiKey, "The request of MtopBusiness is canceled.");
            }
            // A cancelled request still closes its trace, marked cancelled, so it is not left
            // open.
            this.commitFullTrace(fevent, apiKey);
            return null;
        }
        if (this.listener == null) {
            MtopLog.e("mtopsdk.MtopStreamListenerImpl", apiKey, "The listener of MtopBusiness is null.");
            return null;
        }
        if (fevent == null) {
            MtopLog.e("mtopsdk.MtopStreamListenerImpl", apiKey, "MtopFinishEvent is null.");
            return null;
        }
        return fevent.getMtopResponse();
    }

    /**
     * Marks the response trace cancelled and reports an empty callback span before ending it; a
     * null event, response or trace just returns.
     */
    private void commitFullTrace(final FinishEvent fevent, final String apiKey) {
        if (fevent == null) {
            return;
        }
        try {
            final MtopResponse mtopResponse = fevent.getMtopResponse();
            if (mtopResponse == null) {
                return;
            }
            final ResponseTrace trace = mtopResponse.h();
            if (trace == null) {
                return;
            }
            trace.cancelled = true;
            TraceReporter.onCallbackStart(trace);
            TraceReporter.onCallbackEnd(trace);
            trace.endTrace();
        }
        catch (Throwable t) {
            MtopLog.logError("mtopsdk.MtopStreamListenerImpl", apiKey, "commitFullTrace error.", t);
        }
    }

}
