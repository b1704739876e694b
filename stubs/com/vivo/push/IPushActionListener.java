// Stand-in for Vivo Push (not served on Maven): result of PushClient.turnOnPush (0 = on).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
