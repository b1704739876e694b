/*
 * Keeps one floating ball view and moves it between container ViewGroups, normally an activity's
 * decor view, instead of opening a new window. The container is held through a weak reference.
 * ensureFloatingView creates the ball once and places it in the current container. attach moves
 * the ball into a new container and detach takes it out. remove drops the view on the main thread,
 * so the next add or attach builds a fresh one.
 */
package com.alibaba.aes.autolog.visual;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.view.ViewCompat;

import com.alibaba.aes.AES;
import com.alibaba.aes.R;
import com.alibaba.aes.autolog.AESIgnoreTrackOnClick;
import com.alibaba.aes.autolog.AppStateManager;
import com.alibaba.aes.autolog.activity.AutoLogSettingsActivity;
import com.alibaba.aes.autolog.util.FloatViewUtil;

import java.lang.ref.WeakReference;

/**
 * 点击后打开 AutoLogSettingsActivity 的浮动按钮
 */
public class DebugFloatView {


    private final static String TAG = "DebugFloatView";

    private volatile static DebugFloatView mInstance;
    private int mLayoutId = R.layout.aes_float_ball;
    private View mEnFloatingView;
    /**
     * Points to the container the ball was last placed in. A null or cleared reference means there
     * is nowhere to add the ball.
     */
    private WeakReference<ViewGroup> mContainer;



    private DebugFloatView() {

    }

    private void addViewToWindow(View view) {
        if (getContainer() == null) return;

        getContainer().addView(view);
    }

    private void ensureFloatingView() {
        // Holding the lock stops two threads from each creating and adding a ball while the view
        // is still null.
        synchronized (this) {
            if (mEnFloatingView == null) {
                mEnFloatingView = FloatViewUtil.createFloatView(AES.getApplication(), mLayoutId, new View.OnClickListener() {
                    @AESIgnoreTrackOnClick
                    @Override
                    public void onClick(View v) {

                        Activity activity = AppStateManager.getInstance().getForegroundActivity();

                        if (activity == null) {

                            return;
                        }

                        activity.startActivity(new Intent(activity, AutoLogSettingsActivity.class));
                    }
                });
                addViewToWindow(mEnFloatingView);
            }
        }
    }

    public static DebugFloatView get() {
        if (mInstance == null) {
            synchronized (DebugFloatView.class) {
                if (mInstance == null) {
                    mInstance = new DebugFloatView();
                }
            }
        }
        return mInstance;
    }

    private ViewGroup getActivityRoot(Activity activity) {
        if (activity == null) return null;

        try {
            Window window = activity.getWindow();
            // The decor view is the window's top ViewGroup, so a ball added there overlays the
            // whole activity. Any failure while reading it yields null.
            ViewGroup root = (ViewGroup) window.getDecorView();
            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private ViewGroup getContainer() {
        if (mContainer == null) return null;

        return mContainer.get();
    }


    public void add() {
        ensureFloatingView();
    }

    public void attach(Activity activity) {
        ViewGroup root = getActivityRoot(activity);
        attach(root);
    }


    public void detach(Activity activity) {
        ViewGroup root = getActivityRoot(activity);
        detach(root);
    }


    public void remove() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Changes to the view tree are made on the main looper, so remove may be called from any
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mEnFloatingView == null) {
                    return;
                }

                if (ViewCompat.isAttachedToWindow(mEnFloatingView) && getContainer() != null) {
                    getContainer().removeView(mEnFloatingView);
                }
                // The field is cleared even when the view was not attached, so ensureFloatingView
                // will create a new one.
                mEnFloatingView = null;
            }
        });
    }

    public void attach(ViewGroup container) {
        ensureFloatingView();

        // With no container or no view, the container is only remembered. A later
        // ensureFloatingView adds the ball to it once the view exists.
        if (container == null || mEnFloatingView == null) {
            mContainer = new WeakReference<>(container);
            return;
        }

        if (mEnFloatingView.getParent() == container) return;

        // A View can have only one parent, so addView would throw if the ball were still inside
        // its previous container.
        if (mEnFloatingView.getParent() != null) {
            ((ViewGroup) mEnFloatingView.getParent()).removeView(mEnFloatingView);
        }

        mContainer = new WeakReference<>(container);
        container.addView(mEnFloatingView);
    }

    public void detach(ViewGroup container) {
        if (mEnFloatingView != null) {
            if (container != null && ViewCompat.isAttachedToWindow(mEnFloatingView)) {
                container.removeView(mEnFloatingView);
            }
        }

        // The stored container is cleared only if it is the one being detached. Detaching an old
        // activity after a new one was attached therefore keeps the new container.
        if (getContainer() == container) {
            mContainer = null;
        }
    }

}
