// Stand-in for UT analytics (Alibaba User Track, not served on Maven): the type of the crash
// listener an IUTApplication may supply (the app supplies none).
package com.ut.mini.crashhandler;

public interface IUTCrashCaughtListner {
}
