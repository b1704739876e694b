/*
 * Gathers the view-tree helpers behind automatic click logging and the heat-map overlay.
 * getViewPathAndPosition collects a view's ancestors and walks them from the root down, calling
 * getViewNode on each child to append a path segment such as "/Name[index]" and to work out a list
 * position. Positions found in lists are stored in sViewCache, keyed by the parent's hashCode, so
 * that deeper views below the same item take on that position. The visibility, cover and
 * invalidation checks share cached local-visible results through ViewCache. The getHotView
 * overloads build tinted TextViews over the measured views, and a click on one opens a detail
 * dialog.
 */
package com.alibaba.aes.autolog.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.aes.R;
import com.alibaba.aes.autolog.ViewNode;
import com.alibaba.aes.autolog.bean.AesHeatBean;
import com.alibaba.aes.autolog.bean.AutologCommonBean;
import com.alibaba.aes.autolog.bean.DateType;
import com.alibaba.aes.autolog.cache.ViewCache;
import com.alibaba.aes.autolog.dialog.AesHeatDetailDialog;
import com.alibaba.aes.autolog.visual.TrackerPluginAdata;
import com.alibaba.aes.log.AESLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewUtil {
    /**
     * Created lazily by getCanonicalName and holds up to 100 class-to-name entries; less recently
     * used classes are evicted past that size.
     */
    private static LruCache<Class, String> sClassNameCache;
    /**
     * Shared by the stock and custom RecyclerView paths: findRecyclerInSuper and
     * getChildAdapterPositionInRecyclerView both overwrite it, and
     * invokeCRVGetChildAdapterPositionMethod reads whatever value is left.
     */
    private static Method sRecyclerViewGetChildAdapterPositionMethod;

    private static final String TAG = "ViewUtil";

    /**
     * Computed once, when the class is initialised, by probing the support and AndroidX
     * RecyclerView classes.
     */
    private static boolean sHaveRecyclerView = haveRecyclerView();
    /**
     * Set at most once by checkCustomRecyclerView, and only when no stock RecyclerView is present;
     * it then makes instanceOfRecyclerView also accept subclasses of sRecyclerViewClass.
     */
    private static boolean sHaveCustomRecyclerView = false;
    private static Class sRecyclerViewClass;

    /**
     * Invalidates the view only when it renders into a layer (software or hardware), so that the
     * layer is redrawn; views with LAYER_TYPE_NONE are left untouched.
     */
    private static void checkAndInvalidate(View view) {
        boolean isHardAccelerated = view.getLayerType() != View.LAYER_TYPE_NONE;

        if (isHardAccelerated) {
            view.invalidate();
        }
    }

    /**
     * Tries to record a custom RecyclerView-like class only while no stock or custom one is known
     * and the name contains "RecyclerView". The concrete view class is stored, not the ancestor
     * that declares the position method, and reflection errors leave both flags unchanged.
     */
    private static void checkCustomRecyclerView(Class<?> viewClass, String canonicalName) {
        if (!sHaveRecyclerView
                && !sHaveCustomRecyclerView
                && canonicalName != null
                && canonicalName.contains("RecyclerView")) {
            try {
                Class<?> recyclerViewClass = findRecyclerInSuper(viewClass);
                if (recyclerViewClass != null
                        && sRecyclerViewGetChildAdapterPositionMethod != null) {
                    sRecyclerViewClass = viewClass;
                    sHaveCustomRecyclerView = true;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Empties the position cache used by getViewNode, so inherited list positions do not carry
     * over to a later pass.
     */
    public static void clear() {
        if (sViewCache != null) {
            sViewCache.clear();
        }
    }

    /**
     * Walks up the superclass chain, stopping before ViewGroup, and returns the first class that
     * declares getChildAdapterPosition(View) or getChildPosition(View). The method found is stored
     * in the static field. Because that field is also the loop test, a value already stored makes
     * the starting class match at once.
     */
    private static Class<?> findRecyclerInSuper(Class<?> clazz) {
        Class<?> recyclerViewClass = clazz;
        while (recyclerViewClass != null && !recyclerViewClass.equals(ViewGroup.class)) {
            try {
                sRecyclerViewGetChildAdapterPositionMethod =
                        recyclerViewClass.getDeclaredMethod(
                                "getChildAdapterPosition", View.class);
            } catch (NoSuchMethodException ignored) {
            }

            if (sRecyclerViewGetChildAdapterPositionMethod == null) {
                try {
                    sRecyclerViewGetChildAdapterPositionMethod =
                            recyclerViewClass.getDeclaredMethod(
                                    "getChildPosition", View.class);
                } catch (NoSuchMethodException ignored) {
                }
            }

            if (sRecyclerViewGetChildAdapterPositionMethod != null) {
                return recyclerViewClass;
            }

            recyclerViewClass = recyclerViewClass.getSuperclass();
        }
        return null;
    }

    /**
     * Reads the name from ViewCache and, when one is present, gives checkCustomRecyclerView a
     * chance to register the view's class.
     */
    private static String getCanonicalAndCheckCustomView(View view) {
        String canonicalName = ViewCache.getInstance().getCanonicalName(view);
        if (canonicalName != null) {
            checkCustomRecyclerView(view.getClass(), canonicalName);
        }
        return canonicalName;
    }

    /**
     * Classes whose canonical name is null or empty, such as anonymous or local classes, are
     * cached and returned as "Anonymous". Each miss also runs the custom RecyclerView check, so
     * the first class seen with a matching name can register itself.
     */
    public static String getCanonicalName(Class clazz) {
        if (sClassNameCache == null) {
            sClassNameCache = new LruCache<>(100);
        }
        String canonicalName = sClassNameCache.get(clazz);
        // An empty cached value counts as a miss, so the name is looked up again.
        if (!TextUtils.isEmpty(canonicalName)) {
            return canonicalName;
        } else {
            canonicalName = clazz.getCanonicalName();
            if (TextUtils.isEmpty(canonicalName)) {
                canonicalName = "Anonymous";
            }
            synchronized (ViewUtil.class) {
                sClassNameCache.put(clazz, canonicalName);
            }
            checkCustomRecyclerView(clazz, canonicalName);
            return canonicalName;
        }
    }

    /**
     * Returns the adapter position of view inside parent, or -1. For a stock RecyclerView the
     * method is looked up with getDeclaredMethod on the parent's runtime class on every call, with
     * getChildPosition as the fallback. For a registered custom class the lookup is skipped and
     * the stored method is used.
     */
    private static int getChildAdapterPositionInRecyclerView(View view, ViewGroup parent) {
        if (instanceOfRecyclerView(parent)) {
            try {
                sRecyclerViewGetChildAdapterPositionMethod = parent.getClass()
                        .getDeclaredMethod("getChildAdapterPosition", View.class);
            } catch (NoSuchMethodException ignored) {
            }

            if (sRecyclerViewGetChildAdapterPositionMethod == null) {
                try {
                    sRecyclerViewGetChildAdapterPositionMethod = parent.getClass().getDeclaredMethod(
                            "getChildPosition", View.class);
                } catch (NoSuchMethodException ignored) {
                }
            }

            try {
                if (null != sRecyclerViewGetChildAdapterPositionMethod) {
                    Object object = sRecyclerViewGetChildAdapterPositionMethod.invoke(parent, view);
                    if (null != object) {
                        // Reflection boxes the int result as an Integer; the cast unboxes it.
                        return (int) object;
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException ignored) {
            }
        } else if (sHaveCustomRecyclerView) {
            return invokeCRVGetChildAdapterPositionMethod(parent, view);
        }

        return -1;
    }

    /**
     * Calls the public no-argument getCurrentItem found by reflection, as on ViewPager. It returns
     * -1 when the method is missing, fails or returns null.
     */
    private static int getCurrentItem(View parent) {
        try {
            Method method = parent.getClass().getMethod("getCurrentItem");
            Object object = method.invoke(parent);
            if (null != object) {
                return (int) object;
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
        }
        return -1;
    }

    /**
     * Builds a translucent overlay the same size as view and places it at the view's screen
     * position, to be added to a window-level container. The label depends on the plugin settings:
     * a percentage when the data-handle setting equals the percentage label, otherwise PV when the
     * indicator is "PV", otherwise UV.
     */
    public static TextView getHotView(Activity activity, View view, AutologCommonBean autologCommonBean, int statusBar) {
        TextView mTv = new TextView(activity);
        int percent = autologCommonBean.percentage;
        if (TextUtils.equals("百分比", TrackerPluginAdata.getInstance().getDataHandle())) {
            // percentage is stored in tenths: 123 divided by 10 at scale 2 with HALF_UP gives
            // 12.30, and its double value prints as "12.3%".
            mTv.setText(new BigDecimal(percent).divide(new BigDecimal(10), 2, BigDecimal.ROUND_HALF_UP).doubleValue() + "%");
        } else if (TextUtils.equals("PV", TrackerPluginAdata.getInstance().getDataIndicators())) {
            mTv.setText(autologCommonBean.autolog_pv + "");
        } else {
            mTv.setText(autologCommonBean.autolog_uv + "");
        }
        mTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTv.setGravity(Gravity.CENTER);
        mTv.setWidth(view.getWidth());
        mTv.setHeight(view.getHeight());
        // The background darkens as percentage rises, in steps at 5, 10, 25, 50, 100, 250 and 500.
        // For example, 30 falls in the up-to-50 step. Alpha 120 of 255 keeps the view underneath
        // visible.
        if (percent <= 5) {
            mTv.setBackgroundColor(Color.argb(120, 255, 200, 173));
        } else if (percent <= 10) {
            mTv.setBackgroundColor(Color.argb(120, 255, 182, 188));
        } else if (percent <= 25) {
            mTv.setBackgroundColor(Color.argb(120, 255, 139, 77));
        } else if (percent <= 50) {
            mTv.setBackgroundColor(Color.argb(120, 255, 123, 100));
        } else if (percent <= 100) {
            mTv.setBackgroundColor(Color.argb(120, 229, 95, 36));
        } else if (percent <= 250) {
            mTv.setBackgroundColor(Color.argb(120, 174, 49, 0));
        } else if (percent <= 500) {
            mTv.setBackgroundColor(Color.argb(120, 144, 16, 0));
        } else {
            mTv.setBackgroundColor(Color.argb(120, 100, 0, 0));
        }

        mTv.setTextColor(Color.argb(255, 255, 0, 0));
        // Tagging the overlay with the hash of the target view links the two, so other code can
        // find the overlay for a given view.
        mTv.setTag(R.id.aes_tag_view_visual_name, view.hashCode());

        int[] locs = new int[2];
        view.getLocationOnScreen(locs);
        mTv.setTranslationX(locs[0]);
        // getLocationOnScreen includes the status bar, so its height is subtracted to place the
        // overlay in coordinates below it.
        mTv.setTranslationY(locs[1] - statusBar);
        mTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AESLog.d(TAG, "aabbcc:onClick:" + String.valueOf(mTv));
                // The subtree walk also refreshes ViewCache's local-visible flags for each child
                // it checks. The root view's own entry is then removed, since the map is keyed by
                // view hashCode.
                SparseArray<ViewNode> alChildNodeList = new SparseArray<>();
                ViewUtil.traverseNode(view, alChildNodeList);
                alChildNodeList.delete(view.hashCode());
                alChildNodeList.size();
                // The dialog count uses UV only when the indicator is exactly "UV", and PV
                // otherwise.
                AesHeatDetailDialog.Dialog dialog = AesHeatDetailDialog.build(activity).setModuleTitle(activity.getString(R.string.aes_module_click) + TrackerPluginAdata.getInstance().getDataIndicators())
                        .setModuleCount((TextUtils.equals(TrackerPluginAdata.getInstance().getDataIndicators(), "UV") ? autologCommonBean.autolog_uv : autologCommonBean.autolog_pv) + "")
                        .setModuleContent(AESUtil.getTotalViewText(view));
                dialog.confirm();
            }
        });
        return mTv;
    }

    /**
     * Calls a public no-argument getItemData by reflection. It returns null when the method is
     * absent or the call fails.
     */
    static Object getItemData(View parent) {
        try {
            Method method = parent.getClass().getMethod("getItemData");
            return method.invoke(parent);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
        }
        return null;
    }

    /**
     * Returns the visible text of a TabLayout tab from either the support or the material library,
     * or null. The text from getText is replaced when the tab has a custom view. For a ViewGroup
     * the collected text of its children is used with its final character dropped, and for a
     * single view that view's own text is used. Any reflection error is swallowed and returns
     * whatever content was set so far.
     */
    public static String getTabLayoutContent(Object tabObj) {
        String content = null;
        try {
            Class<?> tabClass = ReflectUtil.getCurrentClass(new String[]{"android.support.design.widget.TabLayout$Tab", "com.google.android.material.tabs.TabLayout$Tab"});
            if (null != tabClass) {
                Object tabText = ReflectUtil.callMethod(tabObj, "getText");
                if (null != tabText) {
                    content = tabText.toString();
                }
                View viewObj = (View) ReflectUtil.findField(tabClass, tabObj, "mCustomView", "customView");
                if (null != viewObj) {
                    StringBuilder stringBuilder = new StringBuilder();
                    if (viewObj instanceof ViewGroup) {
                        content = AESUtil.traverseView(stringBuilder, (ViewGroup) viewObj);
                        if (!TextUtils.isEmpty(content)) {
                            content = content.toString().substring(0, content.length() - 1);
                        }
                    } else {
                        content = AESUtil.getViewText(viewObj);
                    }
                }
            }
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * Type and text are cached per view in ViewCache. If either is missing, both are recomputed
     * and stored, so later calls for the same view skip the text walk.
     */
    public static ViewNode getViewContentAndType(View view, boolean needCache) {
        CharSequence content;
        String viewType = ViewCache.getInstance().getViewType(view);
        content = ViewCache.getInstance().getViewText(view);
        if (viewType == null || content == null) {
            viewType = AESUtil.getViewFeature(view);
            content = AESUtil.getTotalViewText(view, needCache);
            ViewCache.getInstance().setViewType(view, viewType);
            ViewCache.getInstance().setViewText(view, content.toString());
        }
        ViewNode viewNode = new ViewNode(content.toString(), viewType);
        return viewNode;
    }

    /**
     * Builds one path segment for view inside its parent and works out its list position. A
     * segment has the form "/ClassName[index]", with the index taken from the list position, the
     * child index, or a fixed 0. It returns null when the parent is absent or is not a View, as
     * for a view attached directly to a window root.
     */
    public static ViewNode getViewNode(View view, int position, boolean needCache) {
        // For adapter-backed parents the raw child index is replaced with an adapter position; see
        // getViewPosition.
        position = getViewPosition(view, position);
        ViewParent parentView = view.getParent();
        if (parentView == null) {
            return null;
        }
        if (!(parentView instanceof View)) {
            if (WindowHelper.isDecorView(view.getClass())) {
                return null;
            } else {
                return null;
            }
        }
        View parent = (View) parentView;
        String vPosition = null;
        StringBuilder viewPath = new StringBuilder();
        String canonicalName = getCanonicalAndCheckCustomView(view);
        // Inherits a position recorded earlier for the grandparent. Processing from the top down
        // means a list item's position, once stored under the list, passes to each deeper level.
        // For example, a view at item 4 of a list gets the position "4" from that list's entry.
        Object parentP = parent.getParent();
        if (parentP instanceof View) {
            View parentGp = (View) parentP;
            if (sViewCache == null) {
                sViewCache = new SparseArray<String>();
            }
            SparseArray<String> parentSibViews = sViewCache;
            String idxStr = parentSibViews.get(parentGp.hashCode());
            if (!TextUtils.isEmpty(idxStr)) {
                vPosition = idxStr;
            }
        }
        // isH5 stays true only when a list-view position or an ExpandableListView group or child
        // position is found; the header, footer, swipe-refresh and generic branches clear it.
        boolean isH5 = true;
        if (parent instanceof ExpandableListView) {
            ExpandableListView expandView = (ExpandableListView) parent;
            // Converts the flat position into a packed group/child value. A null type means the
            // position is a header or footer row.
            long packedPos = expandView.getExpandableListPosition(position);
            int type = ExpandableListView.getPackedPositionType(packedPos);
            if (type != ExpandableListView.PACKED_POSITION_TYPE_NULL) {
                int groupIdx = ExpandableListView.getPackedPositionGroup(packedPos);
                int childIdx = ExpandableListView.getPackedPositionChild(packedPos);
                if (childIdx != -1) {
                    // A child row gives "group:child", for example group 2, child 3 gives "2:3"
                    // and the segment "/ELVG[2]/ELVC[3]/Name[0]". A group row gives only the group
                    // number.
                    vPosition = String.format(Locale.CHINA, "%d:%d", groupIdx, childIdx);
                    viewPath.append("/ELVG[").append(groupIdx).append("]/ELVC[").append(childIdx).append("]/").append(canonicalName)
                            .append("[0]");
                } else {
                    vPosition = String.format(Locale.CHINA, "%d", groupIdx);
                    viewPath.append("/ELVG[").append(groupIdx).append("]/").append(canonicalName)
                            .append("[0]");
                }
            } else {
                int index;
                if (position < expandView.getHeaderViewsCount()) {
                    index = position;
                    viewPath.append("/ELH[").append(index).append("]/").append(canonicalName)
                            .append("[0]");
                } else {
                    // Footer indices count from the first footer. With 10 rows, 2 of them footers,
                    // position 9 gives 9 - (10 - 2) = 1, so the segment is "/ELF[1]/...".
                    index = position - (expandView.getCount() - expandView.getFooterViewsCount());
                    viewPath.append("/ELF[").append(index).append("]/").append(canonicalName)
                            .append("[0]");
                }
                isH5 = false;
            }
        } else if (isListView(parent)) {
            // For AdapterView, RecyclerView and ViewPager parents, the adjusted position is both
            // the segment index and the recorded position.
            vPosition = String.format(Locale.CHINA, "%d", position);
            viewPath.append("/").append(canonicalName)
                    .append("[").append(vPosition).append("]");
        } else if (instanceOfSupportSwipeRefreshLayout(parent)) {
            // Every direct child of a swipe-refresh layout gets index 0, so its segment does not
            // depend on child order.
            viewPath.append("/").append(canonicalName)
                    .append("[0]");
            isH5 = false;
        } else {
            // When the view is the root of a fragment, the fragment's class name replaces the
            // view's class name in the segment.
            Object fragment = instanceOfFragmentRootView(parent, view);
            if (fragment != null) {
                String fragmentName = getCanonicalName(fragment.getClass());
                viewPath.append("/").append(fragmentName)
                        .append("[0]");
            } else {
                int idx = AESUtil.getChildIndex(parentView, view);
                viewPath.append("/").append(canonicalName)
                        .append("[").append(idx).append("]");
            }
            isH5 = false;
        }
        // Children of the decor view drop the leading "/", so a full path starts without a slash.
        if (WindowHelper.isDecorView(parent.getClass())) {
            if (viewPath.length() > 0) {
                viewPath.deleteCharAt(0);
            }
        }
        // Records the position under this parent's hashCode. When the next level down is
        // processed, this parent is its grandparent and the lookup above finds it.
        if (!TextUtils.isEmpty(vPosition)) {
            if (sViewCache == null) {
                sViewCache = new SparseArray<String>();
            }
            SparseArray<String> parentSibViews = sViewCache;
            parentSibViews.put(parent.hashCode(), vPosition);
        }
        ViewNode vThird = getViewContentAndType(view, needCache);
        ViewNode ret = new ViewNode(view, vPosition, viewPath.toString(), vThird.getViewContent(),
                vThird.getViewType(), isH5);
        return ret;
    }

    /**
     * Builds the path without the needCache flag set.
     */
    public static ViewNode getViewPathAndPosition(View view) {
        return getViewPathAndPosition(view, false);
    }

    /**
     * Maps a parent view's hashCode to the position string found for it. It is created lazily,
     * read and written by getViewNode, and emptied by clear().
     */
    private static SparseArray sViewCache;

    /**
     * Turns a child index into a data position. A ViewPager gives its current item, and an
     * AdapterView adds its first visible position: index 3 with 20 rows scrolled off gives 23. A
     * RecyclerView gives its adapter position when that is 0 or more. Otherwise the index is kept.
     */
    private static int getViewPosition(View view, int position) {
        if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
            ViewGroup vParent = (ViewGroup) view.getParent();
            if (instanceOfAndroidXViewPager(vParent) || instanceOfSupportViewPager(vParent)) {
                position = getCurrentItem(vParent);
            } else if (vParent instanceof AdapterView) {
                AdapterView adapterView = (AdapterView) vParent;
                position = position + adapterView.getFirstVisiblePosition();
            } else if (instanceOfRecyclerView(vParent)) {
                int childPosition = getChildAdapterPositionInRecyclerView(view, vParent);
                if (childPosition >= 0) {
                    position = childPosition;
                }
            }
        }
        return position;
    }

    /**
     * The support class is tried by name first; if that throws, the AndroidX class is tried. The
     * result decides whether checkCustomRecyclerView ever runs.
     */
    private static boolean haveRecyclerView() {
        try {
            Class.forName("android.support.v7.widget.RecyclerView");
            return true;
        } catch (Exception ignored) {
            try {
                // Touching the AndroidX class fails when it is not on the classpath
                Class<?> recyclerViewClass = RecyclerView.class;
                return true;
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    /**
     * Returns the child's index in parent, or getChildCount() when view is not a direct child. For
     * example, with 3 children and no match the result is 3.
     */
    public static int indexOfViewInParent(View view, ViewGroup parent) {
        int index;
        for (index = 0; index < parent.getChildCount(); index++) {
            if (parent.getChildAt(index) == view) {
                break;
            }
        }
        return index;
    }

    private static boolean instanceOfAndroidXViewPager(Object obj) {
        return ReflectUtil.isInstance(obj, "androidx.viewpager.widget.ViewPager");
    }

    static boolean instanceOfBottomNavigationItemView(Object obj) {
        return ReflectUtil.isInstance(obj, "com.google.android.material.bottomnavigation.BottomNavigationItemView", "android.support.design.internal.NavigationMenuItemView");
    }

    /**
     * Returns the fragment owning view only when parent has none, which marks view as a fragment's
     * root view. It returns null in every other case.
     */
    private static Object instanceOfFragmentRootView(View parent, View view) {
        Object currentFragment = AESUtil.getFragmentFromView(parent);
        Object childFragment = AESUtil.getFragmentFromView(view);
        if (currentFragment == null && childFragment != null) {
            return childFragment;
        }
        return null;
    }

    public static boolean instanceOfNavigationView(Object obj) {
        return ReflectUtil.isInstance(obj, "android.support.design.widget.NavigationView", "com.google.android.material.navigation.NavigationView");
    }

    /**
     * Matches the support and AndroidX RecyclerView by class name first. After that it matches
     * subclasses of a registered custom class.
     */
    public static boolean instanceOfRecyclerView(Object obj) {
        boolean instanceOf = ReflectUtil.isInstance(obj, "android.support.v7.widget.RecyclerView", "androidx.recyclerview.widget.RecyclerView");
        if (instanceOf) {
            return true;
        }
        return sHaveCustomRecyclerView
                && null != obj && null != sRecyclerViewClass
                && sRecyclerViewClass.isAssignableFrom(obj.getClass());
    }

    private static boolean instanceOfSupportSwipeRefreshLayout(Object obj) {
        return ReflectUtil.isInstance(obj, "android.support.v4.widget.SwipeRefreshLayout", "androidx.swiperefreshlayout.widget.SwipeRefreshLayout");
    }

    private static boolean instanceOfSupportViewPager(Object obj) {
        return ReflectUtil.isInstance(obj, "android.support.v4.view.ViewPager");
    }

    /**
     * Returns the Tab object held in the mTab or tab field when view is a TabLayout TabView from
     * either library. It returns null otherwise or on any error.
     */
    public static Object instanceOfTabView(View view) {
        try {
            Class<?> tabViewClass = ReflectUtil.getCurrentClass(new String[]{"android.support.design.widget.TabLayout$TabView", "com.google.android.material.tabs.TabLayout$TabView"});
            if (null != tabViewClass && tabViewClass.isAssignableFrom(view.getClass())) {
                return ReflectUtil.findField(tabViewClass, view, "mTab", "tab");
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Re-invalidates each given view that is visible up its parent chain and hardware accelerated,
     * then passes through its self-visible descendants. This forces views with layers to redraw.
     */
    public static void invalidateLayerTypeView(List<View> layerViews) {
        for (View view : layerViews) {
            if (viewVisibilityInParents(view)) {
                boolean isHardAccelerated = view.isHardwareAccelerated();
                if (isHardAccelerated) {
                    checkAndInvalidate(view);
                    if (view instanceof ViewGroup) {
                        invalidateViewGroup((ViewGroup) view);
                    }
                }
            }
        }
    }

    /**
     * Recurses depth-first only into children that pass isViewSelfVisible, so hidden subtrees are
     * skipped whole.
     */
    private static void invalidateViewGroup(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (isViewSelfVisible(child)) {
                checkAndInvalidate(child);
                if (child instanceof ViewGroup) {
                    invalidateViewGroup((ViewGroup) child);
                }
            }
        }
    }

    /**
     * Runs the stored position method only when parent's class is exactly the registered one;
     * subclasses of it return -1. Reflection failures also return -1.
     */
    private static int invokeCRVGetChildAdapterPositionMethod(View parent, View view) {
        try {
            if (parent.getClass() == sRecyclerViewClass) {
                int pos = ((Integer) sRecyclerViewGetChildAdapterPositionMethod.invoke(parent, view));
                return pos;
            }
        } catch (IllegalAccessException | InvocationTargetException ignored) {
        }
        return -1;
    }

    /**
     * Judges vertical clipping from the local visible rect. With height 100, a rect of top 30 and
     * bottom 100 is clipped at the top. A rect of top 0 and bottom 60 is clipped at the bottom. A
     * rect with a nonzero left gives false.
     */
    public static boolean isCover(View view) {
        int viewHeight = view.getHeight();
        Rect visibleRect = new Rect();
        view.getLocalVisibleRect(visibleRect);
        boolean isCovered = false;
        if (visibleRect.top > 0 && visibleRect.left == 0) {
            if (visibleRect.bottom == viewHeight) {
                isCovered = true;
            }
        } else if (visibleRect.top == 0 && visibleRect.left == 0) {
            if (visibleRect.bottom < viewHeight) {
                isCovered = true;
            }
        }
        return isCovered;
    }

    /**
     * Parents treated as lists, whose children take their segment index from a data position.
     */
    private static boolean isListView(View view) {
        return view instanceof AdapterView
                || instanceOfRecyclerView(view)
                || instanceOfAndroidXViewPager(view)
                || instanceOfSupportViewPager(view);
    }

    /**
     * A view counts as covered if its global visible rect is smaller than its measured size, if
     * any ancestor is not VISIBLE, or if a later sibling of it or of any ancestor intersects it.
     * Later siblings are drawn on top in the default drawing order. The walk stops at the first
     * ancestor whose parent is not a ViewGroup.
     */
    public static boolean isViewCovered(View view) {
        View currentView = view;
        Rect currentViewRect = new Rect();
        boolean currentVisible = currentView.getGlobalVisibleRect(currentViewRect);
        // Comparing against the measured size means a partly scrolled-off or clipped view already
        // counts as covered here.
        boolean heightVisible = currentViewRect.bottom - currentViewRect.top >= view.getMeasuredHeight();
        boolean widthVisible = currentViewRect.right - currentViewRect.left >= view.getMeasuredWidth();
        boolean totalViewVisible = currentVisible && heightVisible && widthVisible;
        if (!totalViewVisible) {
            return true;
        }
        while (currentView.getParent() instanceof ViewGroup) {
            ViewGroup currentParent = (ViewGroup) currentView.getParent();
            if (currentParent.getVisibility() != View.VISIBLE) {
                return true;
            }
            // If currentView is not found, start equals the child count and no siblings are
            // checked at this level.
            int start = indexOfViewInParent(currentView, currentParent);
            for (int i = start + 1; i < currentParent.getChildCount(); i++) {
                Rect viewRect = new Rect();
                view.getGlobalVisibleRect(viewRect);
                View otherView = currentParent.getChildAt(i);
                Rect otherViewRect = new Rect();
                otherView.getGlobalVisibleRect(otherViewRect);
                if (Rect.intersects(viewRect, otherViewRect)) {
                    return true;
                }
            }
            currentView = currentParent;
        }
        return false;
    }

    /**
     * Checks the view alone, not its ancestors. It needs positive size, nonzero alpha, a non-empty
     * local visible rect, and either VISIBLE or an animation whose fillAfter is set. A GONE window
     * gives false, and the decor view always passes.
     */
    public static boolean isViewSelfVisible(View view) {
        if (view == null || view.getWindowVisibility() == View.GONE) {
            return false;
        }

        if (WindowHelper.isDecorView(view.getClass())) {
            return true;
        }
        boolean localRect = false;
        // The visible-rect result is cached per view. traverseNode writes fresh values, which are
        // reused here.
        Boolean cacheVisibleRect = ViewCache.getInstance().getLocalVisibleRect(view);
        if (cacheVisibleRect == null) {
            localRect = view.getLocalVisibleRect(new Rect());
            ViewCache.getInstance().setLocalVisibleRect(view, localRect);
        } else {
            localRect = cacheVisibleRect;
        }
        return (view.getWidth() > 0
                && view.getHeight() > 0
                && view.getAlpha() > 0
                && localRect
                && (view.getVisibility() == View.VISIBLE
                || (view.getAnimation() != null && view.getAnimation().getFillAfter())));
    }

    /**
     * Depth-first walk that stores a ViewNode for nodeView and each descendant with a non-empty
     * local visible rect, keyed by view hashCode. The whole-path builder runs for each node. Any
     * exception is printed and stops the rest of that subtree.
     */
    private static void traverseNode(View nodeView, SparseArray<ViewNode> outList) {
        if (nodeView == null) {
            return;
        }
        try {
            ViewNode node = getViewPathAndPosition(nodeView, true);
            if (null != node) {
                outList.put(nodeView.hashCode(), node);
            }
            if (nodeView instanceof ViewGroup) {
                final ViewGroup vpGroup = (ViewGroup) nodeView;
                final int childSize = vpGroup.getChildCount();
                for (int i = 0; i < childSize; i++) {
                    View v = vpGroup.getChildAt(i);
                    boolean visibleRect = v.getLocalVisibleRect(new Rect());
                    ViewCache.getInstance().setLocalVisibleRect(v, visibleRect);
                    if (visibleRect) {
                        traverseNode(v, outList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the view and each View ancestor pass isViewSelfVisible, and the chain
     * ends at a non-View parent such as a window root. A detached tree, whose top view has no
     * parent, gives false.
     */
    public static boolean viewVisibilityInParents(View nodeView) {
        if (nodeView == null) {
            return false;
        }
        if (!isViewSelfVisible(nodeView)) {
            return false;
        }
        Object parent = nodeView.getParent();
        while (parent instanceof View) {
            if (!isViewSelfVisible((View) parent)) {
                return false;
            }
            parent = ((View) parent).getParent();
            if (parent == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the view and its ViewGroup ancestors, then walks from the root's child down to
     * view, passing each child's index in its parent to getViewNode. Segments are joined in
     * root-to-leaf order. Position and content are taken from the last non-null node, normally
     * view itself. The top-down order is needed for the sViewCache position inheritance.
     */
    public static ViewNode getViewPathAndPosition(View view, boolean needCache) {
        List<View> parentList = new ArrayList<>(8);
        parentList.add(view);
        ViewParent parentView = view.getParent();
        while (parentView instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) parentView;
            parentList.add(parent);
            parentView = parentView.getParent();
        }
        StringBuilder viewPath = new StringBuilder();
        int size = parentList.size();
        View rootParent = parentList.get(size - 1);
        ViewGroup parent;
        View child;
        ViewNode node;
        int idx;
        String vPosition = null;
        String vContent = null;
        // If view has no ViewGroup parent, it is its own root: a ViewGroup gets a node with an
        // empty path, and any other view gives null.
        if (rootParent instanceof ViewGroup) {
            parent = (ViewGroup) rootParent;
            for (int i = size - 2; i >= 0; i--) {
                child = parentList.get(i);
                idx = parent.indexOfChild(child);
                node = getViewNode(child, idx, needCache);
                if (node != null) {
                    viewPath.append(node.getViewOriginalPath());
                    vPosition = node.getViewPosition();
                    vContent = node.getViewContent();
                }
                if (child instanceof ViewGroup) {
                    parent = (ViewGroup) child;
                } else {
                    break;
                }
            }
            return new ViewNode(view, vPosition, viewPath.toString(), vContent);
        } else {
            return null;
        }
    }

    /**
     * Builds the same overlay as the shorter overload. Its click handler also lists the heat data
     * of visible descendants, by matching each descendant's path against the autolog_xpath_st
     * values in newData.
     */
    public static TextView getHotView(Activity activity, View view, List<AutologCommonBean> newData, AutologCommonBean autologCommonBean, int statusBar) {
        TextView mTv = new TextView(activity);
        int percent = autologCommonBean.percentage;
        if (TextUtils.equals("百分比", TrackerPluginAdata.getInstance().getDataHandle())) {
            mTv.setText(new BigDecimal(percent).divide(new BigDecimal(10), 2, BigDecimal.ROUND_HALF_UP).doubleValue() + "%");
        } else if (TextUtils.equals("PV", TrackerPluginAdata.getInstance().getDataIndicators())) {
            mTv.setText(autologCommonBean.autolog_pv + "");
        } else {
            mTv.setText(autologCommonBean.autolog_uv + "");
        }
        mTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTv.setGravity(Gravity.CENTER);
        mTv.setWidth(view.getWidth());
        mTv.setHeight(view.getHeight());
        if (percent <= 5) {
            mTv.setBackgroundColor(Color.argb(120, 255, 200, 173));
        } else if (percent <= 10) {
            mTv.setBackgroundColor(Color.argb(120, 255, 182, 188));
        } else if (percent <= 25) {
            mTv.setBackgroundColor(Color.argb(120, 255, 139, 77));
        } else if (percent <= 50) {
            mTv.setBackgroundColor(Color.argb(120, 255, 123, 100));
        } else if (percent <= 100) {
            mTv.setBackgroundColor(Color.argb(120, 229, 95, 36));
        } else if (percent <= 250) {
            mTv.setBackgroundColor(Color.argb(120, 174, 49, 0));
        } else if (percent <= 500) {
            mTv.setBackgroundColor(Color.argb(120, 144, 16, 0));
        } else {
            mTv.setBackgroundColor(Color.argb(120, 100, 0, 0));
        }

        mTv.setTextColor(Color.argb(255, 255, 0, 0));
        mTv.setTag(R.id.aes_tag_view_visual_name, view.hashCode());
        int[] locs = new int[2];
        view.getLocationOnScreen(locs);
        mTv.setTranslationX(locs[0]);
        mTv.setTranslationY(locs[1] - statusBar);
        mTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AESLog.d(TAG, "aabbcc:onClick:" + String.valueOf(mTv));
                SparseArray<ViewNode> alChildNodeList = new SparseArray<>();
                ViewUtil.traverseNode(view, alChildNodeList);
                // The map includes the tapped view itself, so more than one entry is needed before
                // any descendant exists.
                int alChildSize = alChildNodeList.size();
                AesHeatBean heatBean = new AesHeatBean();
                heatBean.viewId = view.getId();
                heatBean.content = AESUtil.getTotalViewText(view);
                heatBean.count = (TextUtils.equals(TrackerPluginAdata.getInstance().getDataIndicators(), "UV") ? autologCommonBean.autolog_uv : autologCommonBean.autolog_pv) + "";
                heatBean.pid = autologCommonBean.pid;
                heatBean.pageId = autologCommonBean.pageId;
                heatBean.autolog_xpath_st = autologCommonBean.autolog_xpath_st;
                // The date range comes from the time selection in the plugin settings, mapped
                // through DateType.
                heatBean.dataRange = DateType.valueOfCode(TrackerPluginAdata.getInstance().getTimeSelect()).status();
                List<AesHeatBean> alChildList = new ArrayList<>();
                if (alChildSize > 1) {
                    for (int i = 0; i < alChildSize; i++) {
                        ViewNode node = alChildNodeList.get(alChildNodeList.keyAt(i));
                        // The tapped view is skipped by its hashCode key. A descendant whose path
                        // equals several entries in newData adds one bean per match.
                        if (null != node && alChildNodeList.keyAt(i) != view.hashCode()) {
                            for (AutologCommonBean tempAlChild : newData) {
                                // Matches are kept only while the weakly held view is still
                                // reachable, since its id and text are read from it.
                                if (TextUtils.equals(tempAlChild.autolog_xpath_st, node.getViewOriginalPath()) && null != node.getView() && null != node.getView().get()) {
                                    AesHeatBean tempHeatBean = new AesHeatBean();
                                    tempHeatBean.viewId = node.getView().get().getId();
                                    tempHeatBean.content = AESUtil.getTotalViewText(node.getView().get());
                                    tempHeatBean.count = (TextUtils.equals(TrackerPluginAdata.getInstance().getDataIndicators(), "UV") ? tempAlChild.autolog_uv : tempAlChild.autolog_pv) + "";
                                    tempHeatBean.pid = tempAlChild.pid;
                                    tempHeatBean.pageId = tempAlChild.pageId;
                                    tempHeatBean.autolog_xpath_st = tempAlChild.autolog_xpath_st;
                                    tempHeatBean.dataRange = DateType.valueOfCode(TrackerPluginAdata.getInstance().getTimeSelect()).status();
                                    alChildList.add(tempHeatBean);
                                }
                            }
                        }
                    }
                }
                AesHeatDetailDialog.Dialog dialog = AesHeatDetailDialog.build(activity).setModuleTitle(activity.getString(R.string.aes_module_click) + TrackerPluginAdata.getInstance().getDataIndicators())
                        .setModuleCount((TextUtils.equals(TrackerPluginAdata.getInstance().getDataIndicators(), "UV") ? autologCommonBean.autolog_uv : autologCommonBean.autolog_pv) + "")
                        .setModuleContent(AESUtil.getTotalViewText(view));
                // Adds the child list and the parent bean to the dialog before it is shown with
                // confirm().
                dialog.setModuleAlChild(activity.getString(R.string.aes_module_child_click) + TrackerPluginAdata.getInstance().getDataIndicators(), alChildList, heatBean);
                dialog.confirm();
            }
        });
        return mTv;
    }
}
