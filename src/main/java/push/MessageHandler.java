/*
 * Handles pass-through push messages of type "message": it parses the intent extras into a
 * PushMessage, hands non-empty payloads to a listener with a JSON summary of the task, and reports
 * clicks with the message's identifiers. The dispatch methods cast the raw object, so callers must
 * pass a PushMessage or a ClassCastException follows.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import log.PushLog;

import listener.MessageListener;

public class MessageHandler extends handler.BaseMessageHandler {
    @Override
    public String getType() {
        return "message";
    }

    @Override
    public void dispatchMessage(Context context, Object message, MessageListener listener) {
        deliverMessage(context, ((model.PushMessage) message), listener);
    }

    @Override
    public void dispatchClicked(Context context, Object message) {
        reportClicked(context, ((model.PushMessage) message));
    }

    @Override
    protected model.PushMessage parseMessage(Context context, Intent intent) {
        PushLog.info("ThroughMessageHandler", "getMessage start");

        // Any exception while reading the extras is logged and yields null, which deliverMessage
        // and reportClicked then silently ignore.
        try {
            model.PushMessage message = new model.PushMessage();
            message.setTaskId(intent.getStringExtra("extra_app_push_task_Id"));
            message.setSeqId(intent.getStringExtra("extra_app_push_seq_Id"));
            message.setMessage(intent.getStringExtra("message"));
            message.setTimestamp(intent.getStringExtra("extra_app_push_task_timestamp"));
            // The package name comes from the receiving context rather than the intent, and is
            // later passed on to the click report.
            message.setPackageName(context.getPackageName());

            PushLog.info("ThroughMessageHandler", "getMessage success");

            return message;
        } catch (Exception e) {
            PushLog.error("ThroughMessageHandler", "getMessage error, " + e.getMessage());
            return null;
        }
    }

    public void deliverMessage(Context context, model.PushMessage message, MessageListener listener) {
        if (message == null || listener == null) {
            return;
        }
        // 消息内容为空时不分发
        if (TextUtils.isEmpty(message.getMessage())) {
            return;
        }

        // Task id, sequence id and timestamp are bundled into JSON so the listener receives
        // delivery metadata alongside the message text.
        String executedTask = extra.MessageExtra.builder()
                .taskId(message.getTaskId())
                .seqId(message.getSeqId())
                .timestamp(message.getTimestamp())
                .build().toJson();

        listener.onMessage(context, message.getMessage(), executedTask);
    }

    public void reportClicked(Context context, model.PushMessage message) {
        if (message == null) {
            return;
        }
        report.PushReporter.reportClick(context, message.getPackageName(), message.getTaskId(), message.getSeqId(), message.getTimestamp());
    }
}
