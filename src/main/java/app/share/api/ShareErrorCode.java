/*
 * Lists why a share can fail; getEntries exposes the constants as a Kotlin list in declaration
 * order, LINK_FAILED first.
 */
package app.share.api;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ShareErrorCode {
    LINK_FAILED,      //链接失败
    SDK_INIT_FAILED,  //SDK初始化失败
    SDK_LAUNCH_FAILED,//调用失败
    BUSY,             //忙碌中
    CALLBACK_FAILED,  //回调中失败
    TIMEOUT;          //超时

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
