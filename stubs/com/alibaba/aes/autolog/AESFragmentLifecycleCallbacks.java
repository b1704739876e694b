// Stand-in for the AES autolog SDK's fragment callback interface
// (com.alibaba.aes.autolog.AESFragmentLifecycleCallbacks; the SDK is not served on Maven): fragment
// lifecycle events, the fragment typed as Object so platform and library fragments fit.
package com.alibaba.aes.autolog;

import android.os.Bundle;
import android.view.View;

public interface AESFragmentLifecycleCallbacks {
    void onCreate(Object fragment);

    void onViewCreated(Object fragment, View view, Bundle bundle);

    void onStart(Object fragment);

    void onResume(Object fragment);

    void onPause(Object fragment);

    void onStop(Object fragment);

    void onHiddenChanged(Object fragment, boolean hidden);

    void setUserVisibleHint(Object fragment, boolean isVisibleToUser);
}
