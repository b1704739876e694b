// Stand-in for Orange remote config (Alibaba, not served on Maven): the settings OrangeConfig.init
// takes. Kept as given; the in-process stand-in reaches no config server with them.
package com.taobao.orange;

public final class OConfig {
    public final String appKey;
    public final String appVersion;
    public final String appSecret;
    public final int env;
    public final String dcHost;
    public final int indexUpdateMode;

    private OConfig(Builder b) {
        appKey = b.appKey;
        appVersion = b.appVersion;
        appSecret = b.appSecret;
        env = b.env;
        dcHost = b.dcHost;
        indexUpdateMode = b.indexUpdateMode;
    }

    public static final class Builder {
        private String appKey;
        private String appVersion;
        private String appSecret;
        private int env;
        private String dcHost;
        private int indexUpdateMode;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder setEnv(int env) {
            this.env = env;
            return this;
        }

        public Builder setDcHost(String dcHost) {
            this.dcHost = dcHost;
            return this;
        }

        public Builder setIndexUpdateMode(int indexUpdateMode) {
            this.indexUpdateMode = indexUpdateMode;
            return this;
        }

        public OConfig build() {
            return new OConfig(this);
        }
    }
}
