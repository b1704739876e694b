/*
 * Three login screens: home, mainland login and overseas login.
 */
package app.devicephone;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LoginScreen {
    HOME,
    MAINLAND_LOGIN,
    OVERSEAS_LOGIN;

    private static final EnumEntries<LoginScreen> ENTRIES = EnumEntriesKt.enumEntries(values());
}
