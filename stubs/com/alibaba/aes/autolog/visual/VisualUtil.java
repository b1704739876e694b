// Stand-in for the AES autolog SDK's visibility check (com.alibaba.aes.autolog.visual.VisualUtil;
// the SDK is not served on Maven): a view counts as shown when it and its ancestors are visible,
// its window is visible and part of it is on screen.
package com.alibaba.aes.autolog.visual;

import android.graphics.Rect;
import android.view.View;

public final class VisualUtil {
    private VisualUtil() {
    }

    public static boolean isViewShown(View view) {
        return view != null
                && view.getWindowVisibility() == View.VISIBLE
                && view.isShown()
                && view.getGlobalVisibleRect(new Rect());
    }
}
