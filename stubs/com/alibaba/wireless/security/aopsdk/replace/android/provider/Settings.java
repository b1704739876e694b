// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of android.provider.Settings.Secure.getString: records the call (Intercept) and then
// makes the real call.
package com.alibaba.wireless.security.aopsdk.replace.android.provider;

import android.content.ContentResolver;

import com.alibaba.wireless.security.aopsdk.replace.Intercept;

public final class Settings {
    private Settings() {
    }

    public static final class Secure {
        private Secure() {
        }

        public static String getString(ContentResolver resolver, String name) {
            Intercept.record("android.provider.Settings$Secure.getString(android.content.ContentResolver,java.lang.String)",
                    resolver, name);
            return android.provider.Settings.Secure.getString(resolver, name);
        }
    }
}
