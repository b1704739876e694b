// Stand-in for the AES autolog SDK's floating-button helper (com.alibaba.aes.autolog.util.FloatViewUtil;
// the SDK is not served on Maven): inflates the floating view, which can be dragged and reports a
// tap (a touch that did not move past the touch slop) to the click listener.
package com.alibaba.aes.autolog.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public final class FloatViewUtil {
    private FloatViewUtil() {
    }

    /** A view to add inside a container; dragging moves it within the container. */
    public static View createFloatView(Context context, int layoutId, View.OnClickListener listener) {
        final View view = LayoutInflater.from(context).inflate(layoutId, null);
        view.setOnClickListener(listener);
        final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            private float startX;
            private float startY;
            private boolean dragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = v.getTranslationX();
                        startY = v.getTranslationY();
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        if (dragging || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                            dragging = true;
                            v.setTranslationX(startX + dx);
                            v.setTranslationY(startY + dy);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragging) {
                            v.performClick();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        return view;
    }

    /** A view to add to windowManager with params; dragging moves its window. */
    public static View createWindowManagerFloatView(Context context, final WindowManager windowManager,
                                                    final WindowManager.LayoutParams params, int layoutId,
                                                    View.OnClickListener listener) {
        final View view = LayoutInflater.from(context).inflate(layoutId, null);
        view.setOnClickListener(listener);
        final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            private int startX;
            private int startY;
            private boolean dragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        if (dragging || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                            dragging = true;
                            params.x = startX + (int) dx;
                            params.y = startY + (int) dy;
                            if (v.isAttachedToWindow()) {
                                windowManager.updateViewLayout(v, params);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragging) {
                            v.performClick();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        return view;
    }
}
