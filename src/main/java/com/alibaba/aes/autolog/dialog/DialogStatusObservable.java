/*
 * Polls the window list every 1200 ms while heat-map mode is on, collects view nodes from shown
 * dialog and popup windows, and draws hot-spot markers for them in a full-screen overlay window.
 * openHeatMap schedules a task that sends message 1 to handler, which closes any pending
 * permission prompt and runs traverseNode. traverseNode rebuilds the hash-code keyed node map,
 * then calls visualizedBuild if nodes were found or stopHeatMap if none were. visualizedBuild
 * needs overlay permission, otherwise it shows OtherSwitchDialog; it attaches the overlay lazily
 * and adds one hot view per node and track record whose paths match. Setting isNoAsking stops new
 * polls and turns visualizedBuild into a no-op.
 */
package com.alibaba.aes.autolog.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alibaba.aes.AES;
import com.alibaba.aes.R;
import com.alibaba.aes.autolog.AppStateManager;
import com.alibaba.aes.autolog.ViewNode;
import com.alibaba.aes.autolog.bean.AutologCommonBean;
import com.alibaba.aes.autolog.cache.ViewCache;
import com.alibaba.aes.autolog.callback.CommonCallback;
import com.alibaba.aes.autolog.util.AESUtil;
import com.alibaba.aes.autolog.util.Async;
import com.alibaba.aes.autolog.util.ViewUtil;
import com.alibaba.aes.autolog.util.WindowHelper;
import com.alibaba.aes.autolog.visual.VisualUtil;
import com.alibaba.aes.log.AESLog;
import com.alibaba.aes.utils.TaskExecutor;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;

public class DialogStatusObservable {

    private static final String TAG = "DialogStatusObservable";
    /**
     * Lazily created singleton; it is volatile so the double-checked locking in getInstance
     * publishes a fully built instance.
     */
    public static volatile DialogStatusObservable viewTreeStatusObservable = null;
    /**
     * View hashCode to node. Each poll replaces the whole map, and getViewNode adds to it on a
     * miss; two views with the same hash code share one slot, the later one winning.
     */
    private SparseArray<ViewNode> mViewNodesWithHashCode = new SparseArray<ViewNode>();
    private OtherSwitchDialog otherSwitchDialog;
    /**
     * The "don't ask again" choice from the permission prompt; once true, openHeatMap and
     * visualizedBuild do nothing.
     */
    private boolean isNoAsking;

    /**
     * Handle of the repeating poll; openHeatMap starts a new poll only when this is null or done.
     */
    private ScheduledFuture mTimerFuture;

    private TimerTask mTimerTask;

    /**
     * Root of the overlay window added to the WindowManager; null whenever no overlay is attached.
     */
    FrameLayout mFloatLayout;

    /**
     * Holds the hot views inside mFloatLayout; its children are removed before each redraw.
     */
    FrameLayout childView;


    /**
     * The reference is dropped when its activity is destroyed, so showOtherSwitchDialog can build
     * a new prompt later. The prompt is dismissed only once overlay permission has been granted;
     * while it is still missing the prompt stays up.
     */
    private void closeOtherSwitchDialog() {
        if (otherSwitchDialog != null) {
            Activity owner = AESUtil.getActivityFromContext(otherSwitchDialog.getContext(), null);
            if (owner != null && owner.isDestroyed()) {
                otherSwitchDialog = null;
            }
        }
        if (AESUtil.hasSystemDialogPermission()) {
            if (otherSwitchDialog != null && otherSwitchDialog.isShowing()) {
                otherSwitchDialog.dismiss();
                otherSwitchDialog = null;
            }
        }
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the check inside the lock stops two threads from both creating one.
     */
    public static DialogStatusObservable getInstance() {
        if (viewTreeStatusObservable == null) {
            synchronized (DialogStatusObservable.class) {
                if (viewTreeStatusObservable == null) {
                    viewTreeStatusObservable = new DialogStatusObservable();
                }
            }
        }
        return viewTreeStatusObservable;
    }

    /**
     * At most one prompt at a time: a non-null otherSwitchDialog blocks a second one. The callback
     * clears the field, so a later poll may ask again unless the user chose not to be asked.
     */
    private void showOtherSwitchDialog() {
        final Activity activity = AppStateManager.getInstance().getForegroundActivity();
        if (activity != null && !activity.isFinishing() && otherSwitchDialog == null) {
            otherSwitchDialog = new OtherSwitchDialog(activity);
            otherSwitchDialog.setCancelable(false);
            otherSwitchDialog.setCanceledOnTouchOutside(false);
            otherSwitchDialog.show();
            otherSwitchDialog.setCallBack(new CommonCallback() {
                @Override
                public void callBack(int position) {
                    otherSwitchDialog = null;
                    // Position 1 is the confirm button; it opens the system overlay-permission
                    // screen for this package.
                    if (position == 1) {
                        //同意
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                    // Cancel with the checkbox ticked sets isNoAsking before the callback runs, so
                    // this stops the poll and removes the overlay.
                    if (isNoAsking) {
                        closeHeatMap();
                    }
                }
            });
        }
    }



    /**
     * The handler runs on the looper of the thread that created the singleton, so timer ticks from
     * the executor are moved off the timer thread before any view work.
     */
    final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // What 1 is the only message sent, by the poll task in openHeatMap.
            if (msg.what == 1) {
                //删除开关弹窗
                closeOtherSwitchDialog();
                //开启热图
                traverseNode();

            }
            return false;
        }
    });


    /**
     * Only windows that are dialogs or popups and are shown are walked. The overlay's own window
     * carries the float tag and is skipped, so its hot views are never collected as targets.
     */
    private void traverseNode() {
        try {
            SparseArray<ViewNode> viewNodeSparseArray = new SparseArray<ViewNode>();
            HashMap<String, ViewNode> viewNodes = new HashMap<String, ViewNode>();
            HashMap<String, ViewNode> ids = new HashMap<>();
            List<View> viewNodeList = WindowHelper.getSortedWindowViews();
            for (View view : viewNodeList) {
                if (WindowHelper.isDialogOrPopupWindow(view) && VisualUtil.isViewShown(view)) {
                    AESLog.d(TAG, "view.isShown()=" + view.isShown());
                    if(null == view.getTag(R.id.aes_tag_view_float_name)) {
                        traverseNode(view, viewNodeSparseArray, viewNodes, ids);
                    }
                }
            }
            // Entries that getViewNode cached since the last poll are dropped along with the old
            // map.
            mViewNodesWithHashCode.clear();
            this.mViewNodesWithHashCode = viewNodeSparseArray;
            if (mViewNodesWithHashCode.size() > 0) {
                visualizedBuild();
            } else {
                //关闭页面
                stopHeatMap();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates childView and mFloatLayout only when missing, so repeated calls do not add a second
     * overlay window. Adding a window of this type needs overlay permission, which visualizedBuild
     * checks before it calls this.
     */
    public void attachContainer() {
        Context applicationContext = AES.getApplication().getApplicationContext();
        if (applicationContext == null) {
            return;
        }
        WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        if (childView == null) {
            FrameLayout.LayoutParams flparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            childView = new FrameLayout(applicationContext);
            childView.setLayoutParams(flparams);
        }
        if (mFloatLayout == null) {
            mFloatLayout = new FrameLayout(applicationContext);
            mFloatLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mFloatLayout.addView(childView);
            // This tag is what traverseNode uses to skip the overlay window.
            mFloatLayout.setTag(R.id.aes_tag_view_float_name, applicationContext.hashCode());

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Android O and later only accept TYPE_APPLICATION_OVERLAY for app overlays; older
            // versions use TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            layoutParams.format = PixelFormat.TRANSLUCENT;
            // Not focusable and not touchable, so touches and the keyboard go to the app beneath
            // while the markers are only drawn on top.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            windowManager.addView(mFloatLayout, layoutParams);

        } else if (mFloatLayout.indexOfChild(childView) == -1) {
            mFloatLayout.addView(childView);
        }
    }

    /**
     * Hot views are removed only while a foreground activity is alive; otherwise the old markers
     * stay.
     */
    public void clear() {
        Activity activity = AppStateManager.getInstance().getForegroundActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (childView != null) {
            childView.removeAllViews();
        }
    }

    public void closeDialogTimer() {
        if (mTimerFuture != null) {
            // Cancelling with interrupt leaves mTimerFuture set but done, which lets openHeatMap
            // schedule again.
            mTimerFuture.cancel(true);
        }
    }

    public void closeHeatMap() {
        closeDialogTimer();
        stopHeatMap();
    }

    /**
     * Cache first, then ViewUtil on a miss, caching a non-null result. Returns null if no node
     * could be built or an exception was thrown.
     */
    public ViewNode getViewNode(View view) {
        ViewNode viewNode = null;
        try {
            viewNode = mViewNodesWithHashCode.get(view.hashCode());
            if (viewNode == null) {
                viewNode = ViewUtil.getViewPathAndPosition(view);
                if (viewNode != null) {
                    mViewNodesWithHashCode.put(view.hashCode(), viewNode);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewNode;
    }


    public boolean isNoAsking() {
        return isNoAsking;
    }

    /**
     * The task is created once and reused. It runs at once, then every 1200 ms, and the done check
     * keeps repeated calls from stacking polls.
     */
    public void openHeatMap() {
        if (!isNoAsking) {
            if (mTimerTask == null) {
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        AESLog.d(TAG, "在此添加轮询");
                        //轮询获取view树，拿到显示中的dialog或者floatingpopupwindow的节点树
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);

                    }
                };
            }
            if (mTimerFuture == null || mTimerFuture.isDone()) {
                mTimerFuture =
                        TaskExecutor.getInstance().scheduleAtFixedRate(mTimerFuture, mTimerTask, 0,
                                1200l);
            }

        }

    }

    public void setNoAsking(boolean noAsking) {
        isNoAsking = noAsking;
    }

    /**
     * Removal happens on the UI thread. Both layout fields are nulled so the next attachContainer
     * builds a new window; if removal throws, they stay set.
     */
    public void stopHeatMap() {
        AESLog.d(TAG, "stopHeatMap");
        Context applicationContext = AES.getApplication().getApplicationContext();
        if (applicationContext == null || mFloatLayout == null) {
            return;
        }
        final Context context = applicationContext;
        Async.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager systemService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                try {
                    systemService.removeViewImmediate(mFloatLayout);
                    mFloatLayout = null;
                    childView = null;
                } catch (Exception e) {
                   e.printStackTrace();
                }


            }
        });

    }

    /**
     * Each gate returns early: visual autotrack off, heat map off, user chose not to be asked, no
     * overlay permission (this also shows the prompt), no live foreground activity, no track data,
     * or no collected nodes.
     */
    public void visualizedBuild() {
        if (!AES.isVisualizedAutoTrackEnabled()) {
            return;
        }
        if (!AES.isHeatMapEnabled()) {
            return;
        }
        if (isNoAsking()) {
            return;
        }
        //是否有权限
        if (!AESUtil.hasSystemDialogPermission()) {
            showOtherSwitchDialog();
            return;
        }

        final Activity activity = AppStateManager.getInstance().getForegroundActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final List<AutologCommonBean> data = AESUtil.getTrackData(activity);
        if (data == null || data.size() == 0) {
            return;
        }
        if (mViewNodesWithHashCode.size() <= 0) {
            return;
        }
        // Keeps only nodes whose view is still alive and shown, and marks each such view with the
        // dialog-or-popup tag.
        final List<ViewNode> viewList = new ArrayList<ViewNode>();
        for (int index = 0; index < mViewNodesWithHashCode.size(); index++) {
            try {
                int key = mViewNodesWithHashCode.keyAt(index);
                ViewNode viewNode = mViewNodesWithHashCode.get(key);
                if (viewNode != null) {
                    Reference<View> viewRef = viewNode.getView();
                    if (viewRef != null && viewRef.get() != null && VisualUtil.isViewShown(viewRef.get())) {
                        ((View) viewRef.get()).setTag(R.id.aes_tag_view_dialog_or_popup, true);
                        viewList.add(viewNode);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (viewList.size() <= 0) {
            return;
        }
        Async.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A container created just now gets a 50 ms delay, giving the new window time to
                // lay out before its on-screen position is read; an existing container is drawn at
                // once.
                boolean previouslyAttached = childView != null;
                FrameLayout container = childView;
                if (container == null) {
                    attachContainer();
                    container = childView;
                }
                if (container == null) {
                    AESLog.w(TAG, "container not attached!");
                    return;
                }
                // Old markers are removed first; without this each 1200 ms poll would stack a new
                // set over the last.
                clear();
                final FrameLayout childView = container;


                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        int[] location = new int[2];
                        // location[1] is the overlay's top edge on screen, passed to getHotView as
                        // a vertical offset.
                        childView.getLocationOnScreen(location);
                        int total = 0;
                        // Every node is checked against every track record: a node whose original
                        // path matches two records gets two hot views, and total counts them all.
                        for (int index = 0; index < viewList.size(); index++) {
                            for (AutologCommonBean bean : data) {
                                if (TextUtils.equals(bean.autolog_xpath_st,
                                        viewList.get(index).getViewOriginalPath())) {
                                    View targetView = (View) viewList.get(index).getView().get();
                                    // Views that already carry the visual-name tag get no marker.
                                    if (targetView != null && targetView.getTag(R.id.aes_tag_view_visual_name) == null) {
                                        LinearLayout.LayoutParams layoutParams =
                                                new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                                        View hotView =
                                                ViewUtil.getHotView(activity, targetView, bean, location[1]);
                                       childView.addView(hotView, layoutParams);
                                        total++;
                                    }
                                }
                            }
                        }
                        AESLog.d(TAG, "view finished");
                        AESLog.d(TAG, "total=" + total);
                    }
                };
                if (!previouslyAttached) {
                    Async.runDelayedOnUiThread(action, 50);
                } else {
                    action.run();
                }
            }
        });
    }

    /**
     * Records a node for this view, then goes down only into children whose getLocalVisibleRect
     * reports a visible part, so hidden subtrees are skipped. The visibility result for every
     * direct child is stored in ViewCache, whether or not the walk enters it.
     */
    private void traverseNode(View view,
                              SparseArray<ViewNode> mViewNodesWithHashCode,
                              HashMap<String, ViewNode> mViewNodes,
                              HashMap<String, ViewNode> mIds) {
        if (view == null) {
            return;
        }
        try {
            ViewNode viewNode = ViewUtil.getViewPathAndPosition(view, true);
            if (viewNode != null) {
                mViewNodesWithHashCode.put(view.hashCode(), viewNode);
            }

            if (view instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) view;
                final int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; ++i) {
                    View child = parent.getChildAt(i);
                    Rect rect = new Rect();
                    boolean currentVisible = child .getLocalVisibleRect(rect);
                    ViewCache.getInstance().setLocalVisibleRect(child, currentVisible);
                    if (currentVisible) {
                        traverseNode(child, mViewNodesWithHashCode, mViewNodes, mIds);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
