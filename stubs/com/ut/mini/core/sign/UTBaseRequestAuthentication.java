// Stand-in for UT analytics (Alibaba User Track, not served on Maven): app key and secret given as
// upload credentials (kept; the in-process stand-in uploads nothing).
package com.ut.mini.core.sign;

public class UTBaseRequestAuthentication implements IUTRequestAuthentication {
    public final String appKey;
    public final String appSecret;

    public UTBaseRequestAuthentication(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }
}
