// Stand-in for Vivo Push (not served on Maven): the options PushClient.initialize takes.
package com.vivo.push;

public final class PushConfig {
    private PushConfig() {
    }

    public static final class Builder {
        public PushConfig build() {
            return new PushConfig();
        }
    }
}
