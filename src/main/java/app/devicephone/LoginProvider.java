/*
 * Login methods, each with an optional provider id string. GOOGLE and APPLE carry one, while
 * OTP_SMS holds null, so getProviderId callers must handle null.
 */
package app.devicephone;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LoginProvider {
    OTP_SMS(null),
    GOOGLE("google"),
    APPLE("apple");

    private static final EnumEntries<LoginProvider> ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String providerId;

    LoginProvider(String str) {
        this.providerId = str;
    }

    public final String getProviderId() {
        return this.providerId;
    }
}
