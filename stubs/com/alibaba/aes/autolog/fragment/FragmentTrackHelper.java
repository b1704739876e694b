// Stand-in for the AES autolog SDK's fragment hook (com.alibaba.aes.autolog.fragment.FragmentTrackHelper;
// the SDK is not served on Maven): the registry of fragment lifecycle callbacks.
package com.alibaba.aes.autolog.fragment;

import com.alibaba.aes.autolog.AESFragmentLifecycleCallbacks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FragmentTrackHelper {
    private static final List<AESFragmentLifecycleCallbacks> CALLBACKS =
            new CopyOnWriteArrayList<AESFragmentLifecycleCallbacks>();

    private FragmentTrackHelper() {
    }

    public static void addFragmentCallbacks(AESFragmentLifecycleCallbacks callbacks) {
        if (callbacks != null && !CALLBACKS.contains(callbacks)) {
            CALLBACKS.add(callbacks);
        }
    }
}
