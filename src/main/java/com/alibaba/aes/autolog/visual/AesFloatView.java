/*
 * Shows a floating ball as its own sub-panel window over each activity it is attached to. Tapping
 * the ball opens AutoLogSettingsActivity from whichever activity is in the foreground at that
 * moment. One shared instance maps each activity's hash code to the view added for it. attach
 * builds a view and adds it after a short delay on the UI thread, while detach removes the mapped
 * view at once.
 */
package com.alibaba.aes.autolog.visual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.aes.AES;
import com.alibaba.aes.R;
import com.alibaba.aes.autolog.AESIgnoreTrackOnClick;
import com.alibaba.aes.autolog.AppStateManager;
import com.alibaba.aes.autolog.activity.AutoLogSettingsActivity;
import com.alibaba.aes.autolog.util.Async;
import com.alibaba.aes.autolog.util.FloatViewUtil;

import java.util.HashMap;

public class AesFloatView {

    private final static String TAG = "AesFloatView";

    private volatile static AesFloatView mInstance;
    private int mLayoutId = R.layout.aes_float_ball;
    private View mEnFloatingView;
    private WindowManager.LayoutParams wmParams;
    /**
     * Keyed by Activity.hashCode(). An entry is added only after addView succeeds and removed only
     * after removeViewImmediate succeeds, so a second attach for the same activity does nothing.
     */
    private HashMap<Integer, View> mViewActivityHashMap = new HashMap<>();


    private AesFloatView() {

    }


    public static AesFloatView get() {
        if (mInstance == null) {
            synchronized (AesFloatView.class) {
                if (mInstance == null) {
                    mInstance = new AesFloatView();
                }
            }
        }
        return mInstance;
    }


    private WindowManager.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        // A sub-panel window sits above its parent application window. The flags keep it from
        // taking key focus and let touches outside its bounds reach the activity underneath.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        // START|TOP makes any x/y offsets count from the top-left corner, and WRAP_CONTENT sizes
        // the window to the ball.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        return layoutParams;
    }

    public void attach(Activity activity) {
        if (mViewActivityHashMap.get(activity.hashCode()) != null) {
            return;
        }
        final WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        wmParams = getLayoutParams();
        mEnFloatingView = FloatViewUtil.createWindowManagerFloatView(AES.getApplication(), windowManager, wmParams, mLayoutId, new View.OnClickListener() {
            @AESIgnoreTrackOnClick
            @Override
            public void onClick(View v) {


                // The activity is looked up when the ball is tapped, not captured earlier, so the
                // settings screen starts from whatever is in front then. With nothing in front,
                // the tap does nothing.
                Activity activity = AppStateManager.getInstance().getForegroundActivity();

                if (activity == null) {

                    return;
                }

                activity.startActivity(new Intent(activity, AutoLogSettingsActivity.class));
            }
        });



        // Both fields are overwritten by every attach call, so the delayed task takes copies to
        // add the view and params built in this call.
        final View floatView = mEnFloatingView;
        final WindowManager.LayoutParams params = wmParams;

        Async.runDelayedOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Another attach for the same activity within the 100 ms delay also passes the
                // first check, so only the first task to run adds its view.
                if (mViewActivityHashMap.get(activity.hashCode()) != null) {
                    return;
                }
                try {
                    windowManager.addView(floatView, params);
                    mViewActivityHashMap.put(activity.hashCode(), floatView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }


    public void detach(Activity activity) {
        if (activity == null) {
            return;
        }
        View floatView = mViewActivityHashMap.get(activity.hashCode());
        if (floatView != null) {
            try {
                WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeViewImmediate(floatView);
                mViewActivityHashMap.remove(activity.hashCode());

            } catch (Exception e) {
                //NOOP
            }
        }
    }


}
