/*
 * Names where a share started: now playing, own creation, a creation result, a deep link, or
 * elsewhere.
 */
package app.share.api;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ShareEntrySource {
    NOW_PLAYING,       //正在 Playing
    MY_CREATION,       //我的创作
    CREATE_RESULT,     //创作结果
    DEEPLINK,          //深度链接
    OTHER;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
