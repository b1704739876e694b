/*
 * Lists the social platforms a share can target; getEntries returns them in declaration order,
 * WEIBO first.
 */
package app.share.api;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SharePlatform {
    WEIBO,
    WEIXIN,
    WEIXIN_MOMENT,
    QQ,
    QQ_ZONE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
