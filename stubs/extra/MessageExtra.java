// Stand-in for the Meizu (Flyme) push SDK's internals (not served on Maven), under the renamed
// package the repo's Meizu copies import (push/MessageHandler.java): the task identity handed to
// the listener with a message, as JSON.
package extra;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageExtra {
    private final String taskId;
    private final String seqId;
    private final String timestamp;

    private MessageExtra(Builder builder) {
        taskId = builder.taskId;
        seqId = builder.seqId;
        timestamp = builder.timestamp;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String toJson() {
        try {
            return new JSONObject().put("taskId", taskId).put("seqId", seqId).put("timestamp", timestamp).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public static final class Builder {
        private String taskId;
        private String seqId;
        private String timestamp;

        public Builder taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder seqId(String seqId) {
            this.seqId = seqId;
            return this;
        }

        public Builder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public MessageExtra build() {
            return new MessageExtra(this);
        }
    }
}
