/*
 * Keeps a cache of view nodes for the windows on screen and draws heat-map markers over the
 * foreground activity. Layout, scroll and focus callbacks all post one shared runnable with a 50
 * ms delay. When it runs, it walks each view from WindowHelper.getCurrentWindowViews() except this
 * class's own overlays, rebuilds the node cache from visible views, and calls visualizedBuild.
 * That step matches cached node paths against the activity's track data and, on the UI thread,
 * adds a hot view for each match to a per-activity container inside a panel window made by
 * attachContainer. All per-activity maps are keyed by Activity.hashCode(), and onDestroyWindow
 * removes the panel again.
 */
package com.alibaba.aes.autolog.visual;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alibaba.aes.AES;
import com.alibaba.aes.R;
import com.alibaba.aes.autolog.AppStateManager;
import com.alibaba.aes.autolog.ViewNode;
import com.alibaba.aes.autolog.bean.AutologCommonBean;
import com.alibaba.aes.autolog.cache.ViewCache;
import com.alibaba.aes.autolog.util.AESUtil;
import com.alibaba.aes.autolog.util.Async;
import com.alibaba.aes.autolog.util.ViewUtil;
import com.alibaba.aes.autolog.util.WindowHelper;
import com.alibaba.aes.log.AESLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewTreeStatusObservable implements
        ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener,
        ViewTreeObserver.OnGlobalFocusChangeListener {
    private static final String TAG = "ViewTreeStatusObservable";

    /**
     * One runnable instance is reused for every traverse() call, so every callback hands the same
     * object to the Dispatcher.
     */
    private Runnable mTraverseRunnable = new TraverseRunnable();

    /**
     * Passing no root to traverseNode rebuilds the cache from all current windows and then calls
     * visualizedBuild.
     */
    class TraverseRunnable implements Runnable {

        @Override
        public void run() {
            AESLog.i(TAG, "start traverse...");
            traverseNode();
            AESLog.i(TAG, "stop traverse...");
        }

    }


    /**
     * Builds the lookup key for mViewNodesHashMap by plain concatenation with no separators,
     * leaving out a null or empty componentName or ability. For example, hashcode "123",
     * componentName "Btn" and ability null give "123Btn".
     */
    private String generateKey(String hashcode, String componentName, String ability) {
        StringBuilder builder = new StringBuilder();
        builder.append(hashcode);
        if (!TextUtils.isEmpty(componentName)) {
            builder.append(componentName);
        }
        if (!TextUtils.isEmpty(ability)) {
            builder.append(ability);
        }
        return builder.toString();
    }

    /**
     * Node cache keyed by View.hashCode(). Each full traversal builds a new array and swaps it in,
     * so views missing from the latest walk drop out.
     */
    private SparseArray<ViewNode> mViewNodesWithHashCode = new SparseArray<>();
    /**
     * Cache keyed by generateKey(). It is replaced together with mViewNodesWithHashCode on each
     * traversal.
     */
    private HashMap<String, ViewNode> mViewNodesHashMap = new HashMap<>();
    /**
     * Maps an activity hash to the root view of the panel window added through WindowManager. An
     * entry means that panel window exists for the activity.
     */
    private HashMap<Integer, FrameLayout> mViewActivityHashMap = new HashMap<>();
    /**
     * Maps an activity hash to the inner container that holds the hot views; clear() empties it.
     */
    private HashMap<Integer, FrameLayout> mChildViewActivityHashMap = new HashMap<>();
    /**
     * Weak references, so an attached overlay does not keep its activity alive; onDestroyAllWindow
     * walks these entries.
     */
    private HashMap<Integer, WeakReference<Activity>> mActivityHashMap = new HashMap<>();

    public static volatile ViewTreeStatusObservable viewTreeStatusObservable;

    /**
     * Lazy singleton with double-checked locking; the volatile field makes the fully built
     * instance visible to other threads.
     */
    public static ViewTreeStatusObservable getInstance() {
        if (viewTreeStatusObservable == null) {
            synchronized (ViewTreeStatusObservable.class) {
                if (viewTreeStatusObservable == null) {
                    viewTreeStatusObservable = new ViewTreeStatusObservable();
                }
            }
        }
        return viewTreeStatusObservable;
    }

    private void traverseNode() {
        traverseNode(null);
    }

    /**
     * attach page container
     */
    public void attachContainer() {
        // Works only on the foreground activity and does nothing once that activity is finishing.
        Activity activity = AppStateManager.getInstance().getForegroundActivity();
        if (activity != null && !activity.isFinishing()) {
            WindowManager windowManager = (WindowManager)
                    activity.getSystemService(Context.WINDOW_SERVICE);
            // Both lookups use the activity hash, so repeated calls reuse the existing panel
            // instead of adding another window.
            FrameLayout container = mChildViewActivityHashMap.get(activity.hashCode());
            FrameLayout rootFrameLayout = mViewActivityHashMap.get(activity.hashCode());
            //not attach container or container has removed
            if (container == null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                container = new FrameLayout(activity);
                container.setLayoutParams(layoutParams);
            }

            if (rootFrameLayout == null) {
                rootFrameLayout = new FrameLayout(activity);
                rootFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                rootFrameLayout.addView(container);
                // The tag marks this root as one of this class's own windows, so
                // traverseNode(View) skips it when walking window views.
                rootFrameLayout.setTag(R.id.aes_tag_view_float_name, activity.hashCode());
                WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
                windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                windowParams.format = PixelFormat.TRANSLUCENT;
                // With heat detail off, the panel is not touchable or focusable, so touches and
                // input reach the activity underneath. With it on, only FLAG_LAYOUT_IN_SCREEN is
                // set, so the panel itself takes touches and focus.
                if (!AES.isHeatDetailEnabled()) {
                    windowParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                } else {
                    windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                }
                windowParams.gravity = Gravity.START | Gravity.TOP;
                // The three maps are filled only after addView returns, so an addView that throws
                // leaves no entries behind.
                windowManager.addView(rootFrameLayout, windowParams);
                mActivityHashMap.put(activity.hashCode(), new WeakReference<>(activity));
                mViewActivityHashMap.put(activity.hashCode(), rootFrameLayout);
                mChildViewActivityHashMap.put(activity.hashCode(), container);
            } else {
                // When the panel exists but the container is not among its children, the container
                // is added back.
                if (rootFrameLayout.indexOfChild(container) == -1) {
                    rootFrameLayout.addView(container);
                }
            }

        }
    }


    /**
     * clear heat map
     */
    public void clear() {
        // Removes every hot view from the foreground activity's container but keeps the container
        // and the panel window.
        Activity activity = AppStateManager.getInstance().getForegroundActivity();
        if (activity != null && !activity.isFinishing()) {
            FrameLayout frameLayout = mChildViewActivityHashMap.get(activity.hashCode());
            if (frameLayout != null) {
                frameLayout.removeAllViews();
            }
        }
    }

    /**
     * Looks up the view hash first and computes the node only on a miss, caching only non-null
     * results. A null view or any exception gives null.
     */
    public ViewNode getViewNode(View view) {
        ViewNode node = null;
        try {
            node = mViewNodesWithHashCode.get(view.hashCode());
            if (node == null) {
                node = ViewUtil.getViewPathAndPosition(view);
                if (node != null) {
                    mViewNodesWithHashCode.put(view.hashCode(), node);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return node;
    }

    /**
     * destroy all window
     */
    public void onDestroyAllWindow() {
        // Only entries whose activity is still reachable are passed to onDestroyWindow and removed
        // from the map.
        Iterator<Map.Entry<Integer, WeakReference<Activity>>> iterator = mActivityHashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, WeakReference<Activity>> entry = iterator.next();
            WeakReference<Activity> weakReference = entry.getValue();
            if (weakReference != null && weakReference.get() != null) {
                onDestroyWindow(weakReference.get());
                iterator.remove();
            }
        }
    }

    /**
     * destroy the window attached for the activity
     */
    public void onDestroyWindow(final Activity activity) {
        if (activity == null) {
            // invalid activity
            return;
        }
        // Removal runs on the UI thread. The two view maps lose their entries only when
        // removeViewImmediate does not throw, and mActivityHashMap is not changed here.
        Async.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // destroy window
                WindowManager windowManager = (WindowManager)
                        activity.getSystemService(Context.WINDOW_SERVICE);
                FrameLayout frameLayout = mViewActivityHashMap.get(activity.hashCode());
                if (frameLayout != null) {
                    try {
                        windowManager.removeViewImmediate(frameLayout);
                        mViewActivityHashMap.remove(activity.hashCode());
                        mChildViewActivityHashMap.remove(activity.hashCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Focus, layout and scroll changes all just schedule a traversal through traverse().
     */
    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        traverse();
    }

    @Override
    public void onGlobalLayout() {
        traverse();
    }

    @Override
    public void onScrollChanged() {
        traverse();
    }

    /**
     * traverse view node
     */
    public void traverse() {
        // Posts the shared runnable with a 50 ms delay; any exception from the Dispatcher is
        // printed and dropped.
        try {
            Dispatcher.getInstance().postDelayed(mTraverseRunnable, 50L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void visualizedBuild() {
        // Does nothing unless visualized auto-track and heat map are both enabled and the
        // foreground activity is not finishing.
        if (AES.isVisualizedAutoTrackEnabled() && AES.isHeatMapEnabled()) {
            Activity activity = AppStateManager.getInstance().getForegroundActivity();
            if (activity != null && !activity.isFinishing()) {
                AESLog.d(TAG, "activity=" + activity);
                final List<AutologCommonBean> newData = AESUtil.getTrackData(activity);
                // Requires non-empty track data and a non-empty node cache. Nodes whose view has
                // been collected or fails VisualUtil.isViewShown are filtered out before any UI
                // work.
                if (newData != null && newData.size() != 0 && mViewNodesWithHashCode.size() > 0) {
                    final List<ViewNode> viewList = new ArrayList<ViewNode>();
                    for (int i = 0; i < mViewNodesWithHashCode.size(); i++) {
                        try {
                            int key = mViewNodesWithHashCode.keyAt(i);
                            // get the object by the key.
                            ViewNode node = mViewNodesWithHashCode.get(key);
                            if (node != null) {
                                WeakReference<View> view = node.getView();
                                if (view != null) {
                                    View realView = view.get();
                                    if (realView != null && VisualUtil.isViewShown(realView)) {
                                        viewList.add(node);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (viewList.size() > 0) {
                        Async.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // init records whether the container already existed. If
                                // attachContainer had to create it, drawing waits 50 ms so the new
                                // window can attach before its screen position is read.
                                boolean init = false;
                                //Try to get the intermediate sub view
                                FrameLayout frameLayout = mChildViewActivityHashMap.get(activity.hashCode());
                                if (frameLayout != null) {
                                    init = true;
                                }
                                //Try again
                                if (!init) {
                                    attachContainer();
                                    frameLayout = mChildViewActivityHashMap.get(activity.hashCode());
                                }
                                if (frameLayout == null) {
                                    AESLog.w(TAG, "container not attached!");
                                    return;
                                }
                                // Old hot views are removed before new ones are added, so repeated
                                // builds do not stack markers.
                                clear();

                                final FrameLayout childView = frameLayout;
                                Runnable traverseRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // The container's on-screen y offset, location[1], is
                                        // passed to getHotView for each marker.
                                        int[] location = new int[2];
                                        childView.getLocationOnScreen(location);
                                        int total = 0;
                                        // Each shown node is compared with each track bean by
                                        // xpath, so a node matching two beans gets two hot views.
                                        // Views tagged aes_tag_view_visual_name are skipped. For
                                        // example, 3 nodes and 2 beans where only one bean's path
                                        // equals node 2's path add one view and log total=1.
                                        for (int i = 0; i < viewList.size(); i++) {
                                            for (AutologCommonBean trackBean : newData) {
                                                if (TextUtils.equals(trackBean.autolog_xpath_st, viewList.get(i).getViewOriginalPath())) {
                                                    final WeakReference<View> view = viewList.get(i).getView();
                                                    View targetView = view.get();
                                                    if (targetView != null && targetView.getTag(R.id.aes_tag_view_visual_name) == null) {

                                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                                        childView.addView(ViewUtil.getHotView(activity, targetView, newData, trackBean, location[1]), layoutParams);
                                                        total++;
                                                    }
                                                }
                                            }
                                        }
                                        AESLog.d(TAG, "view finished");
                                        AESLog.d(TAG, "total=" + total);
                                    }
                                };
                                if (!init) {
                                    //wait view attach
                                    Async.runDelayedOnUiThread(traverseRunnable, 50L);
                                } else {
                                    traverseRunnable.run();
                                }


                            }
                        });
                    }
                }

            }
        }
    }

    /**
     * Fills fresh maps from root, or from each window view without the float tag when root is
     * null. It then replaces both cache maps at once, so a walk from a single root leaves only
     * that root's nodes cached. It ends by calling visualizedBuild.
     */
    private void traverseNode(View root) {
        try {
            SparseArray<ViewNode> viewNodesWithHashCode = new SparseArray<>();
            HashMap<String, ViewNode> viewNodesHashMap = new HashMap<>();
            HashMap<String, ViewNode> componentViewNodesHashMap = new HashMap<>();
            if (root != null) {
                traverseNode(root, viewNodesWithHashCode, viewNodesHashMap, componentViewNodesHashMap);
            } else {
                AESLog.i(TAG, "被动缓存");
                for (View view : WindowHelper.getCurrentWindowViews()) {
                    if (view.getTag(R.id.aes_tag_view_float_name) == null) {
                        //Exclude own views
                        traverseNode(view, viewNodesWithHashCode, viewNodesHashMap, componentViewNodesHashMap);
                    }
                }
            }
            mViewNodesHashMap.clear();
            mViewNodesWithHashCode.clear();
            mViewNodesHashMap = viewNodesHashMap;
            mViewNodesWithHashCode = viewNodesWithHashCode;

            visualizedBuild();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first walk that caches a node for each visited view by its hash. Only children whose
     * getLocalVisibleRect returns true are entered, so hidden subtrees are not cached. Each
     * child's visibility is still stored in ViewCache. An exception inside one child's recursive
     * call is caught in that call, and the parent goes on with the next child.
     */
    private void traverseNode(View view, SparseArray<ViewNode> viewNodesWithHashCode, HashMap<String, ViewNode> viewNodesHashMap, HashMap<String, ViewNode> componentViewNodesHashMap) {
        try {
            if (view != null) {
                ViewNode viewNode = ViewUtil.getViewPathAndPosition(view, true);
                // 缓存当前节点的ViewNode
                if (viewNode != null) {
                    viewNodesWithHashCode.put(view.hashCode(), viewNode);
                }
                // 递归遍历可见的子节点
                if (view instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) view;
                    int childCount = viewGroup.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View childView = viewGroup.getChildAt(i);
                        Rect localVisibleRect = new Rect();
                        boolean visible = childView.getLocalVisibleRect(localVisibleRect);
                        ViewCache.getInstance().setLocalVisibleRect(childView, visible);
                        if (visible) {
                            traverseNode(childView, viewNodesWithHashCode, viewNodesHashMap, componentViewNodesHashMap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the key built by generateKey. On a miss, it walks from the view's root, or from the
     * foreground activity's decor view when the view is gone and that window is active. It then
     * returns the result of a second lookup, which runs against the unchanged cache if no root was
     * found.
     */
    public ViewNode getViewNode(WeakReference<View> weakReference, String hashcode, String componentName, String ability) {
        ViewNode node = null;
        try {
            node = mViewNodesHashMap.get(generateKey(hashcode, componentName, ability));

            if (node == null) {
                View rootView = null;
                if (weakReference != null && weakReference.get() != null) {
                    rootView = weakReference.get().getRootView();
                }
                if (rootView == null) {
                    Activity activity = AppStateManager.getInstance().getForegroundActivity();
                    if (activity != null && activity.getWindow() != null && activity.getWindow().isActive()) {
                        rootView = activity.getWindow().getDecorView();
                    }
                }
                if (rootView != null) {
                    //update cache
                    traverseNode(rootView);
                }
                return mViewNodesHashMap.get(generateKey(hashcode, componentName, ability));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return node;
    }
}
