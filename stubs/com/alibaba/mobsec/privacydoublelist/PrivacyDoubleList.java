// Stand-in for mobsec PrivacyDoubleList (Alibaba privacy-compliance SDK, not served on Maven): init
// takes the app and its settings (AOP on/off, debug, fetch remote rules) and keeps them; the debug
// setting goes to PdlEnvUtils. There is no rule server; with AOP on, the aopsdk replacement
// methods' calls are reported through PrivacyDoubleListReporter (see aopsdk/replace/Intercept).
package com.alibaba.mobsec.privacydoublelist;

import android.app.Application;

public final class PrivacyDoubleList {
    private static final PrivacyDoubleList INSTANCE = new PrivacyDoubleList();

    private volatile Application application;
    private volatile InitConfig config;

    private PrivacyDoubleList() {
    }

    public static PrivacyDoubleList getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application application, InitConfig config) {
        this.application = application;
        this.config = config;
        PdlEnvUtils.debug = config.debug;
    }

    /** True once init ran with AOP (API interception) on. */
    public boolean isAopEnabled() {
        InitConfig current = config;
        return current != null && current.initAop;
    }

    public static final class InitConfig {
        public final boolean initAop;
        public final boolean debug;
        public final boolean fetchConfig;

        private InitConfig(Builder builder) {
            initAop = builder.initAop;
            debug = builder.debug;
            fetchConfig = builder.fetchConfig;
        }

        public static final class Builder {
            private boolean initAop;
            private boolean debug;
            private boolean fetchConfig;

            public Builder initAop(boolean initAop) {
                this.initAop = initAop;
                return this;
            }

            public Builder setDebug(boolean debug) {
                this.debug = debug;
                return this;
            }

            public Builder setFetchConfig(boolean fetchConfig) {
                this.fetchConfig = fetchConfig;
                return this;
            }

            public InitConfig build() {
                return new InitConfig(this);
            }
        }
    }
}
