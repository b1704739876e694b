// Stand-in for UT analytics (Alibaba User Track, not served on Maven): what the app tells the
// analytics SDK about itself (UTAnalytics.setAppApplicationInstance).
package com.ut.mini;

import com.ut.mini.core.sign.IUTRequestAuthentication;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;

public interface IUTApplication {
    IUTRequestAuthentication getUTRequestAuthInstance();

    String getUTAppVersion();

    String getUTChannel();

    boolean isUTLogEnable();

    boolean isUTCrashHandlerDisable();

    IUTCrashCaughtListner getUTCrashCraughtListener();

    boolean isAliyunOsSystem();
}
