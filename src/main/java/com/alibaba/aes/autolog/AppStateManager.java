/*
 * Follows activity lifecycle callbacks to remember the foreground activity and its root view's
 * hash, and switches heat-map and visual-tracking features on and off. The lifecycle callbacks
 * ignore the two settings and heat-detail activities, so those never become foreground here. On
 * resume it attaches the float view, starts heat-map tracking and registers one shared observable
 * on the decor view's tree observer; pause and stop undo those steps. The open and close methods
 * flip flags in AES and reach the current activity through the weak reference kept here.
 */
package com.alibaba.aes.autolog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.alibaba.aes.AES;
import com.alibaba.aes.R;
import com.alibaba.aes.autolog.activity.AutoLogHeatDetailActivity;
import com.alibaba.aes.autolog.activity.AutoLogSettingsActivity;
import com.alibaba.aes.autolog.dialog.DialogStatusObservable;
import com.alibaba.aes.autolog.util.ViewUtil;
import com.alibaba.aes.autolog.visual.AesFloatView;
import com.alibaba.aes.autolog.visual.TrackerPluginAdata;
import com.alibaba.aes.autolog.visual.ViewTreeStatusObservable;
import com.alibaba.aes.log.AESLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * 该类主要用来记录前台 Activity 等应用状态信息
 */
@SuppressLint("NewApi")
public class AppStateManager implements Application.ActivityLifecycleCallbacks {

    private final static String TAG = "AppStateManager";

    /*-----------静态的 AppStateManager 对象------------*/
    private static volatile AppStateManager mSingleton;

    /**
     * 处于前台的 Activity
     */
    private WeakReference<Activity> mForeGroundActivity = new WeakReference<Activity>(null);

    /**
     * Activity View 树 根 ViewHashCode
     */
    private int mCurrentRootWindowsHashCode = -1;

    /**
     * fragment name
     */
    private String mCurrentFragmentName = null;

    private AppStateManager() {
    }

    ;

    /**
     * 单例模式，获取 AppStateManager 对象
     * @return
     */
    public static AppStateManager getInstance() {
        // Double-checked locking; the volatile field lets other threads see a fully built
        // instance.
        if (mSingleton == null) {
            synchronized (AppStateManager.class) {
                if (mSingleton == null) {
                    mSingleton = new AppStateManager();
                }
            }
        }
        return mSingleton;
    }

    /**
     * 监听 main view 树的变化，并且防止重复添加，若添加了 view tree observer，会给 rootView 对象添加上 tag
     * @param rootView
     */
    private void monitorViewTreeChange(View rootView) {
        try {
            // The view tag marks registration, so repeated calls on the same decor view add no
            // duplicate listeners; one observable instance serves all three listener types.
            if (rootView.getTag(R.id.aes_tag_view_tree_observer_listeners) == null) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(ViewTreeStatusObservable.getInstance());
                rootView.getViewTreeObserver().addOnScrollChangedListener(ViewTreeStatusObservable.getInstance());
                rootView.getViewTreeObserver().addOnGlobalFocusChangeListener(ViewTreeStatusObservable.getInstance());
                rootView.setTag(R.id.aes_tag_view_tree_observer_listeners, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置前台的 Activity WeakReference 对象
     * @param mForeGroundActivity
     */
    private void setForegroundActivity(Activity mForeGroundActivity) {
        this.mForeGroundActivity = new WeakReference<Activity>(mForeGroundActivity);
    }

    /**
     * 移除 main view tree 监听对象
     * @param rootView
     */
    private void unRegisterViewTreeChange(View rootView) {
        try {
            // Mirrors monitorViewTreeChange and clears the tag, so a later resume can register
            // again.
            if (rootView.getTag(R.id.aes_tag_view_tree_observer_listeners) != null) {
                ViewTreeStatusObservable viewTreeStatusObservable = ViewTreeStatusObservable.getInstance();
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(viewTreeStatusObservable);
                rootView.getViewTreeObserver().removeOnGlobalFocusChangeListener(viewTreeStatusObservable);
                rootView.getViewTreeObserver().removeOnScrollChangedListener(viewTreeStatusObservable);
                rootView.setTag(R.id.aes_tag_view_tree_observer_listeners, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭热图细节
     */
    public void closeHeatDetail() {
        // After detail is off, this falls back to the plain heat map or closes everything,
        // depending on the heat-map flag.
        AES.setHeatDetailEnabled(false);
        ViewTreeStatusObservable.getInstance().onDestroyAllWindow();
        if (AES.isHeatMapEnabled()) {
            openHeatMap();
        } else {
            closeHeatMap();
        }
    }

    /**
     * 关闭热图
     */
    public void closeHeatMap() {
        AES.setHeatMapEnabled(false);
        ViewTreeStatusObservable.getInstance().onDestroyAllWindow();
        DialogStatusObservable.getInstance().closeHeatMap();
        // While heat detail stays on, closing the map reopens it through openHeatDetail, which
        // sets the heat-map flag back to true; tree listeners are removed only once detail is off
        // too.
        if (!AES.isHeatDetailEnabled()) {
            // 取消监听main view快照
            Activity activity = AppStateManager.getInstance().getForegroundActivity();
            if (null != activity && !activity.isFinishing()) {
                try {
                    Window appWindow = activity.getWindow();
                    View rootView = null;
                    if (appWindow != null) {
                        rootView = appWindow.getDecorView();
                    }
                    if (rootView != null && rootView != null) {
                        unRegisterViewTreeChange(rootView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            openHeatDetail();
        }
    }

    /**
     * 关闭所有可视化
     */
    public void closeVisualized() {
        // The heat-map flag is not changed here; only the heat-map dialog is closed below.
        AES.setVisualizedEnabled(false);
        AES.setHeatDetailEnabled(false);
        // 取消展现
        Activity activity = AppStateManager.getInstance().getForegroundActivity();
        if (null != activity && !activity.isFinishing()) {
            AesFloatView.get().detach(activity);
            // 取消监听main view快照
            try {
                Window appWindow = activity.getWindow();
                View rootView = null;
                if (appWindow != null) {
                    rootView = appWindow.getDecorView();
                }
                if (rootView != null && rootView != null) {
                    unRegisterViewTreeChange(rootView);
                    ViewTreeStatusObservable.getInstance().onDestroyWindow(activity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            DialogStatusObservable.getInstance().closeHeatMap();
        }
    }

    /**
     * 取得 main view 树的 hash code
     * @return
     */
    public int getCurrentRootWindowsHashCode() {
        // -1 means unknown. The hash is computed lazily from the foreground activity's decor view,
        // but only while its window is active; otherwise it stays -1 and the next call tries
        // again.
        if (mCurrentRootWindowsHashCode == -1) {
            if (mForeGroundActivity != null && mForeGroundActivity.get() != null) {
                Activity act = mForeGroundActivity.get();
                if (act != null) {
                    Window window = act.getWindow();
                    if (window != null && window.isActive()) {
                        mCurrentRootWindowsHashCode = window.getDecorView().hashCode();
                    }
                }
            }
        }
        return mCurrentRootWindowsHashCode;
    }

    /**
     * 获取处于前台的 Activity 对象
     * @return
     */
    public Activity getForegroundActivity() {
        return mForeGroundActivity.get();
    }

    /**
     * 获取 fragment name
     * @return
     */
    public String getFragmentScreenName() {
        return mCurrentFragmentName;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Class equality rather than instanceof, so subclasses of these two screens are handled
        // like any other activity.
        if (activity.getClass() == AutoLogSettingsActivity.class || activity.getClass() == AutoLogHeatDetailActivity.class) {
            return;
        }
        // 记录前台 Activity
        setForegroundActivity(activity);
        // A child activity does not reset the hash, because it has no root window of its own here.
        if (!activity.isChild()) {
            mCurrentRootWindowsHashCode = -1;
        }

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity.getClass() == AutoLogSettingsActivity.class || activity.getClass() == AutoLogHeatDetailActivity.class) {
            return;
        }
        // The foreground reference is not cleared here, but because it is weak it does not keep
        // the destroyed activity alive.
        ViewTreeStatusObservable.getInstance().onDestroyWindow(activity);
        ViewUtil.clear();
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity.getClass() == AutoLogSettingsActivity.class || activity.getClass() == AutoLogHeatDetailActivity.class) {
            return;
        }
        if (AES.isAutoLogAssist()) {
            AESAssistAutoLog.instance().remove(activity);
        }

        if (AES.isVisualizedAutoTrackEnabled()) {
            Window appWindow = activity.getWindow();
            // Listeners are removed only when the window is still active at pause.
            if (appWindow != null && appWindow.isActive()) {
                View rootView = appWindow.getDecorView();
                unRegisterViewTreeChange(rootView);
            }
        }
        if (AES.isHeatMapEnabled()) {
            DialogStatusObservable.getInstance().stopHeatMap();
        }

        // Resetting the hash makes the next getCurrentRootWindowsHashCode call recompute it.
        if (!activity.isChild()) {
            mCurrentRootWindowsHashCode = -1;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity.getClass() == AutoLogSettingsActivity.class || activity.getClass() == AutoLogHeatDetailActivity.class) {
            return;
        }
        if (AES.isVisualizedAutoTrackEnabled()) {
            // show float view
            AesFloatView.get().attach(activity);
        }
        if (AES.isHeatMapEnabled()) {
            TrackerPluginAdata pluginAdata = TrackerPluginAdata.getInstance();
            // Tracking is skipped while the plugin reports a page switch.
            if (!pluginAdata.isSwitchPage()) {
                pluginAdata.trackData(activity);
            }
        }

        if (AES.isHeatMapEnabled()) {
            DialogStatusObservable.getInstance().openHeatMap();
        }

        if (AES.isAutoLogAssist()) {
            AESAssistAutoLog.instance().add(activity);
        }

        // Resume, not only create, updates the foreground reference, so returning to an earlier
        // activity makes it current again.
        setForegroundActivity(activity);
        View rootView = null;
        try {
            Window appWindow = activity.getWindow();
            if (appWindow != null) {
                rootView = appWindow.getDecorView();
            }
            // Tree listeners are needed only for heat map or heat detail while visual tracking is
            // on.
            if (rootView != null && AES.isVisualizedAutoTrackEnabled() && (AES.isHeatMapEnabled() || AES.isHeatDetailEnabled())) {
                monitorViewTreeChange(rootView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set straight from the decor view here rather than waiting for the lazy getter.
        if (!activity.isChild() && rootView != null) {
            mCurrentRootWindowsHashCode = rootView.hashCode();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity.getClass() == AutoLogSettingsActivity.class || activity.getClass() == AutoLogHeatDetailActivity.class) {
            return;
        }
        if (AES.isVisualizedAutoTrackEnabled()) {
            // Pairs with the attach in onActivityResumed.
            AesFloatView.get().detach(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    /**
     * 开启热图细节
     */
    public void openHeatDetail() {
        AES.setHeatDetailEnabled(true);
        // Existing window state is dropped before openHeatMap restarts tracking for the foreground
        // activity.
        ViewTreeStatusObservable.getInstance().onDestroyAllWindow();
        openHeatMap();
    }

    /**
     * 开启热图
     */
    public void openHeatMap() {
        AES.setHeatMapEnabled(true);
        Activity activity = AppStateManager.getInstance().getForegroundActivity();
        if (null != activity && !activity.isFinishing()) {
            TrackerPluginAdata.getInstance().trackData(activity);
        }
    }

    public void setFragmentScreenName(Object fragment, String screenName) {
        try {
            // getParentFragment is found by reflection, so any fragment class that has it works. A
            // null parent marks a top-level fragment, and only that screen name is kept. Any
            // exception, such as a missing method, is swallowed and the previous name is kept.
            Method method = fragment.getClass().getMethod("getParentFragment", null);
            if (method != null) {
                Object parentFragment = method.invoke(fragment, null);
                // 判断如果是空的话，才是最外层的fragment
                if (parentFragment == null) {
                    mCurrentFragmentName = screenName;
                    AESLog.i(TAG, "setFragmentScreenName | " + screenName + " is not nested fragment and set");
                } else {
                    AESLog.i(TAG, "setFragmentScreenName | " + screenName + " is nested fragment and ignored");
                }
            }
        } catch (Exception e) {
        }
    }
}
