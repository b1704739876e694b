/*
 * Static helpers the autolog code uses to describe views for tracking: a display label drawn from
 * content description, a tag or widget text, the owning Activity or fragment, sibling index and
 * path, plus overlay-permission checks, status bar size, double-click filtering and heat map data.
 * Label extraction is layered: getTotalViewText first tries getCustomViewText, which parses
 * "key=value" segments split by "|" through getViewText(String), then per-widget rules, with
 * traverseView and getViewText(View) joining a container's visible leaf texts. Several helpers
 * keep state in view tags, such as click time and fragment name, and most return null, -1 or "" on
 * failure.
 */
package com.alibaba.aes.autolog.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Binder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.aes.AEMSystemConfig;
import com.alibaba.aes.AES;
import com.alibaba.aes.R;
import com.alibaba.aes.autolog.AppStateManager;
import com.alibaba.aes.autolog.bean.AutologCommonBean;
import com.alibaba.aes.autolog.cache.ViewCache;
import com.alibaba.aes.autolog.dialog.DialogStatusObservable;
import com.alibaba.aes.autolog.visual.TrackerPluginAdata;
import com.alibaba.aes.autolog.visual.ViewTreeStatusObservable;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ut.mini.IUTPageTrack;

import app.device2.DeviceInfo;

import java.lang.reflect.Method;
import java.util.List;

public class AESUtil {

    private static final String TAG = "AESUtil";

    /**
     * 构建热图详情URL
     */
    public static String buildAEMHeatDetailUrl(String pageId, String... params) {
        // pageId is joined after "?" before formatting, so format specifiers in either the
        // configured base URL or pageId are filled from params in order.
        String url = AEMSystemConfig.getAEMHeatDetailUrl() + "?" + pageId;
        return String.format(url, params);
    }

    /**
     * 反射判断悬浮窗权限
     */
    public static boolean canDrawOverlaysUsingReflection(Context context) {
        // Reads the app-op mode by calling checkOp reflectively with a fixed op code, the calling
        // uid and the app's package name; only MODE_ALLOWED counts as granted, and any reflection
        // or invocation failure yields false.
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class manauClass = AppOpsManager.class;
            Method dispatchMethod = manauClass.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (int) dispatchMethod.invoke(manager, 24, Binder.getCallingUid(),
                    context.getApplicationContext().getPackageName());
            return (mode == AppOpsManager.MODE_ALLOWED);
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * 目前获取Context中的Activity的方法是通过循环判断上下文是否是Activity的子类，如果是则返回。
     *
     * @param context Context
     * @param view View
     * @return 所在的Activity
     */
    public static Activity getActivityFromContext(Context context, View view) {
        try {
            if (context != null) {
                if (context instanceof Activity) {
                    return (Activity) context;
                } else if (context instanceof ContextWrapper) {
                    // Unwraps nested ContextWrapper layers until an Activity appears or a base
                    // context that is not a wrapper is reached, in which case null is returned.
                    while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                        context = ((ContextWrapper) context).getBaseContext();
                    }

                    if (context instanceof Activity) {
                        return (Activity) context;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 获取相同类名元素在父节点中的索引值
     */
    public static int getChildIndex(ViewParent parent, View view) {
        // Returns the position of view among the siblings that Pathfinder.hasClassName matches
        // against its canonical name, counting only matches before it; for children [A, B, target]
        // where only A and target match, the result is 1. A non-ViewGroup parent, a view not among
        // the children, or any exception gives -1.
        if (!(parent instanceof ViewGroup)) {
            return -1;
        }
        try {
            int count = 0;
            ViewGroup parentGroup = (ViewGroup) parent;
            String viewCName = ViewCache.getInstance().getCanonicalName(view);
            for (int i = 0; i < parentGroup.getChildCount(); i++) {
                View childView = parentGroup.getChildAt(i);
                if (Pathfinder.hasClassName(childView, viewCName)) {
                    if (childView == view) {
                        return count;
                    }
                    count++;
                }
            }
        } catch (Exception e) {
        }

        return -1;
    }

    /**
     * 根据CompoundButton状态显示不同的控件文本描述
     *
     * @return 控件文本
     */
    public static String getCompoundButtonText(View v) {
        String result = "";
        try {
            // Any failure here (a view that is not a CompoundButton, no public
            // getTextOn/getTextOff, or a non-String result) yields "UNKNOWN" rather than an empty
            // string.
            boolean topAndOn = ((CompoundButton) v).isChecked();
            Method method;
            if (topAndOn) {
                method = v.getClass().getMethod("getTextOn");
                result = (String) method.invoke(v);
            } else {
                method = v.getClass().getMethod("getTextOff");
                result = (String) method.invoke(v);
            }
        } catch (Exception ignored) {
            result = "UNKNOWN";
        }
        return result;
    }

    /**
     * 获取自定义控件名称，通过设置tag或者设置content-desc获取
     *
     * @param view View
     * @return 自定义控件文本数据元素内容
     */
    public static String getCustomViewText(View view) {
        String contentDescText = null;
        // Content description takes priority and is parsed for a "text=" segment, so
        // "id=7|text=Buy" gives "Buy".
        if (!TextUtils.isEmpty(view.getContentDescription())) {
            contentDescText = AESUtil.getViewText(String.valueOf(view.getContentDescription()));
        }

        // Consulted only when the content description gave no text; it goes through the same
        // "text=" parsing, so a tag without that key yields null.
        String viewTagText = (String) view.getTag(R.id.aes_tag_view_data);
        if (TextUtils.isEmpty(contentDescText) && !TextUtils.isEmpty(viewTagText)) {
            contentDescText = AESUtil.getViewText(viewTagText);
        }
        return contentDescText;
    }

    /**
     * Maps a range label (last 7, 14, 30 or 90 days with or without today, this or last week or
     * month, today, yesterday) to the range TimeUtil builds; unknown labels fall back to today,
     * and a null label throws NullPointerException since a String switch dereferences it.
     */
    public static String[] getDateSelect(String selectDate) {
        switch (selectDate) {
            case "近7天":
                return TimeUtil.getNearlyDays(7);
            case "近14天":
                return TimeUtil.getNearlyDays(14);
            case "近30天":
                return TimeUtil.getNearlyDays(30);
            case "近90天":
                return TimeUtil.getNearlyDays(90);
            case "近7天(不包含今天)":
                return TimeUtil.getNearlyNoTodayDays(7);
            case "近14天(不包含今天)":
                return TimeUtil.getNearlyNoTodayDays(14);
            case "近30天(不包含今天)":
                return TimeUtil.getNearlyNoTodayDays(30);
            case "近90天(不包含今天)":
                return TimeUtil.getNearlyNoTodayDays(90);
            case "本周":
                return TimeUtil.getCurrentWeek();
            case "上周":
                return TimeUtil.getOriginalWeek();
            case "本月":
                return TimeUtil.getMonth();
            case "上月":
                return TimeUtil.getOriginalMonth();
            case "今天":
                return TimeUtil.getToday();
            case "昨天":
                return TimeUtil.getYesterday();
            default:
                return TimeUtil.getToday();
        }
    }

    /**
     * 获取控件所属Fragment实例
     *
     * @param v View
     * @return 控件所属Fragment实例
     */
    public static Object getFragmentFromView(View v) {
        // Passes no Activity, so it is resolved from the view's context only when the view carries
        // no fragment-name tag.
        return getFragmentFromView(v, null);
    }

    public static Object getFragmentFromView(View v, Activity act) {
        try {
            if (v == null) {
                return null;
            }
            // A fragment name tagged on the view itself wins; otherwise ancestors are searched,
            // but only when the Activity's window is active and its decor root view carries a
            // fragment-name tag.
            String fragmentName = (String) v.getTag(R.id.aes_tag_view_fragment_name);
            if (TextUtils.isEmpty(fragmentName)) {
                if (act == null) {
                    act = getActivityFromContext(v.getContext(), v);
                }
                if (act != null) {
                    Window window = act.getWindow();
                    if (window != null && window.isActive()) {
                        Object rootView = window.getDecorView().getRootView().
                                getTag(R.id.aes_tag_view_fragment_name);
                        if (rootView != null) {
                            fragmentName = AESUtil.traverseParentViewTag(v);
                        }
                    }
                }
            }

            // The name, which may still be null or empty here, is resolved to an instance by
            // FragmentCacheUtil; exceptions are printed and yield null.
            return FragmentCacheUtil.getFragmentFromCache(fragmentName);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prefers the page name an IUTPageTrack fragment reports; otherwise uses the simple class name
     * with a trailing "fragment" removed regardless of case, so "HomeFragment" becomes "Home" and
     * "Fragment" becomes "".
     */
    public static String getFragmentName(Object fragment) {
        String fragmentPageName;
        if (fragment instanceof IUTPageTrack) {
            IUTPageTrack track = (IUTPageTrack) fragment;
            fragmentPageName = track.getPageName();
        } else {
            fragmentPageName = fragment.getClass().getSimpleName();
            String leftString = "fragment";
            if (fragmentPageName.toLowerCase().endsWith(leftString)) {
                fragmentPageName = fragmentPageName.substring(0, fragmentPageName.length() - leftString.length());
            }
        }
        return fragmentPageName;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        // Status bar height in pixels, or -1 when the reflective lookup fails.
        int statusBarHeight = getSystemComponentDimen(context, "status_bar_height");
        return statusBarHeight;
    }

    /**
     * 通过反射获取系统设置尺寸
     */
    public static int getSystemComponentDimen(Context context, String dimenName) {
        try {
            // Reads the int field named dimenName from the platform's internal dimension resource
            // class; its value is a resource id that getDimensionPixelSize converts to pixels for
            // the current display, and any missing class or field is printed and gives -1.
            Class<?> class1 = Class.forName("com.android.internal.R$dimen");
            Object object = class1.newInstance();
            int height = Integer.parseInt(class1.getField(dimenName).get(object).toString());
            int result2 = context.getResources().getDimensionPixelSize(height);
            return result2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String getTotalViewText(View view) {
        return getTotalViewText(view, false);
    }


    public static String getTotalViewText(View v, boolean needInput) {
        CharSequence contentDescText = null;
        // Non-empty custom text from content description or tag wins outright: none of the widget
        // rules below run, including the EditText handling.
        contentDescText = getCustomViewText(v);

        if (TextUtils.isEmpty(contentDescText)) {
            // Branch order matters: CompoundButton subclasses are matched before Button, and
            // CheckedTextView before TextView, because each later type is a supertype of the
            // earlier one; ToggleButton and other CompoundButtons report on or off text by checked
            // state.
            if (v instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) v;
                contentDescText = checkBox.getText();
            } else if (v instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) v;
                contentDescText = radioButton.getText();
            } else if (v instanceof ToggleButton) {
                contentDescText = getCompoundButtonText(v);
            } else if (v instanceof CompoundButton) {
                contentDescText = getCompoundButtonText(v);
            } else if (v instanceof Button) {
                Button btn = (Button) v;
                contentDescText = btn.getText();
            } else if (v instanceof CheckedTextView) {
                CheckedTextView ctv = (CheckedTextView) v;
                contentDescText = ctv.getText();
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                contentDescText = tv.getText();
            } else if (v instanceof ImageView) {
                ImageView imageView = (ImageView) v;
                if (!TextUtils.isEmpty(imageView.getContentDescription())) {
                    contentDescText = imageView.getContentDescription().toString();
                }
            } else if (v instanceof RatingBar) {
                // RatingBar and SeekBar report their numeric state, so a rating of 3.5 gives "3.5"
                // and progress 40 gives "40".
                RatingBar ratingBar = (RatingBar) v;
                contentDescText = String.valueOf(ratingBar.getRating());
            } else if (v instanceof SeekBar) {
                SeekBar seekBar = (SeekBar) v;
                contentDescText = String.valueOf(seekBar.getProgress());
            } else if (v instanceof android.widget.Spinner) {
                StringBuilder builder = new StringBuilder();
                try {
                    // traverseView appends "-" after each leaf text, so the last character is cut:
                    // children "Mon" and "Tue" give "Mon-Tue-", then "Mon-Tue".
                    contentDescText = AESUtil.traverseView(builder, (ViewGroup) v);
                    if (!TextUtils.isEmpty(contentDescText)) {
                        contentDescText = contentDescText.toString().substring(0, contentDescText.length() - 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 对于Tab及导航控件
                Object selectedTab = ViewUtil.instanceOfTabView(v);
                if (selectedTab != null) {
                    contentDescText = ViewUtil.getTabLayoutContent(selectedTab);
                } else if (ViewUtil.instanceOfBottomNavigationItemView(v)) {
                    // A bottom navigation item's label is read reflectively from the mTitle field
                    // of its MenuItemImpl data and kept only when non-empty.
                    Object mItemData = ViewUtil.getItemData(v);
                    if (mItemData != null) {
                        try {
                            Class r;
                            r = ReflectUtil.getCurrentClass(new String[]{"androidx.appcompat.view.menu.MenuItemImpl"});
                            if (r != null) {
                                String TitleContent = (String) ReflectUtil.findField(r, mItemData, "mTitle");
                                if (!TextUtils.isEmpty(TitleContent)) {
                                    contentDescText = TitleContent;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (ViewUtil.instanceOfNavigationView(v)) {
                    // Navigation views are labelled by visibility rather than text: "Open" while
                    // the view itself is visible, "Close" otherwise.
                    boolean vv = ViewUtil.isViewSelfVisible(v);
                    if (vv) {
                        contentDescText = "Open";
                    } else {
                        contentDescText = "Close";
                    }
                } else if (v instanceof ViewGroup) {
                    // Other containers use their own content description first, then the joined
                    // text of their visible descendants, trimmed of the trailing "-" as above.
                    contentDescText = v.getContentDescription();
                    if (TextUtils.isEmpty(contentDescText)) {
                        try {
                            StringBuilder builder = new StringBuilder();
                            contentDescText = traverseView(builder, (ViewGroup) v);
                            if (!TextUtils.isEmpty(contentDescText)) {
                                contentDescText = contentDescText.toString().substring(0, contentDescText.length() - 1);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // For a TextView whose text is still empty the hint is the next fallback, then the
            // plain content description.
            if (TextUtils.isEmpty(contentDescText)) {
                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    contentDescText = tv.getHint();
                }
            }

            if (TextUtils.isEmpty(contentDescText)) {
                contentDescText = v.getContentDescription();
            }
            // EditText input is reported only when needInput is true; otherwise the label is
            // blanked even if a hint or description was found above, so typed content is excluded
            // by default.
            if (v instanceof EditText) {
                if (needInput) {
                    EditText tv = (EditText) v;
                    contentDescText = tv.getText();
                } else {
                    contentDescText = "";
                }
            }
            // Turns a null result into "" so the toString below cannot throw.
            if (TextUtils.isEmpty(contentDescText)) {
                contentDescText = "";
            }
        }
        return contentDescText.toString();
    }

    /**
     * 获取控件名称，若Content-desc为空，则获取控件上显示的文本
     *
     * @param v View
     * @return 控件名称
     */
    public static String getViewText(View v) {
        CharSequence contentDescText = null;

        // Unlike getTotalViewText, text fields are never described here, and containers fall back
        // only to their content description without walking children.
        if (v instanceof EditText) {
            return "";
        }
        Class cls = null;
        try {
            // The switch class is looked up in the support library first, then taken from SwitchCompat.
            // cls stays null when neither is available, and the switch branch is then skipped.
            cls = Class.forName("android.support.v7.widget.SwitchCompat");
        } catch (Exception e) {
        }
        try {
            if (cls == null) {
                cls = SwitchCompat.class;
            }
        } catch (Exception e) {
        }
        try {
            // CheckBox and the switch class are tested before Button and TextView, which are their
            // supertypes and would otherwise capture them with plain text.
            if (v instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) v;
                contentDescText = checkBox.getText();
            } else if (cls != null && cls.isInstance(v)) {
                // The switch reports the on or off text for its checked state; a non-String result
                // fails the cast and the outer catch turns that into "".
                Method method = ((CompoundButton) v).isChecked() ? v.getClass().getMethod("getTextOn")
                        : v.getClass().getMethod("getTextOff");
                contentDescText = (String) method.invoke(v);
            } else if (v instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) v;
                contentDescText = radioButton.getText();
            } else if (v instanceof ToggleButton) {
                ToggleButton button = (ToggleButton) v;
                boolean topAndOn = button.isChecked();
                if (topAndOn) {
                    contentDescText = button.getTextOn();
                } else {
                    contentDescText = button.getTextOff();
                }
            } else if (v instanceof Button) {
                Button btn = (Button) v;
                contentDescText = btn.getText();
            } else if (v instanceof CheckedTextView) {
                CheckedTextView ctv = (CheckedTextView) v;
                contentDescText = ctv.getText();
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                contentDescText = tv.getText();
            } else if (v instanceof ImageView) {
                ImageView imageView = (ImageView) v;
                if (!TextUtils.isEmpty(imageView.getContentDescription())) {
                    contentDescText = imageView.getContentDescription().toString();
                }
            } else {
                contentDescText = v.getContentDescription();
            }

            if (TextUtils.isEmpty(contentDescText)) {
                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    contentDescText = tv.getHint();
                }
            }

            // Any exception during extraction, and any empty result, returns "" rather than null.
            if (contentDescText != null && !TextUtils.isEmpty(contentDescText)) {
                return contentDescText.toString();
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static void getVisibleRect(View v, Rect rect, boolean excludeRoot) {
        // With excludeRoot the global visible rectangle is used; otherwise the locally visible
        // part is shifted by the on-screen position, so a local rect (0,0,100,50) for a view at
        // (20,300) becomes (20,300,120,350).
        if (excludeRoot) {
            v.getGlobalVisibleRect(rect);
        } else {
            int[] position = new int[2];
            v.getLocationOnScreen(position);
            v.getLocalVisibleRect(rect);
            rect.offset(position[0], position[1]);
        }
    }

    public static String getViewFeature(View view) {
        String contentDescText = null;
        // Same lookup order as getCustomViewText but for the "feature=" key, with the canonical
        // class name from ViewUtil as the last resort.
        if (!TextUtils.isEmpty(view.getContentDescription())) {
            contentDescText = AESUtil.getViewFeature(String.valueOf(view.getContentDescription()));
        }

        String viewTagText = (String) view.getTag(R.id.aes_tag_view_data);
        if (TextUtils.isEmpty(contentDescText) && !TextUtils.isEmpty(viewTagText)) {
            contentDescText = AESUtil.getViewFeature(viewTagText);
        }

        if (TextUtils.isEmpty(contentDescText)) {
            contentDescText = ViewUtil.getCanonicalName(view.getClass());
        }

        return contentDescText;
    }

    public static String getViewFeature(String contentDesc) {
        String value = null;
        // String.valueOf turns null into "null", which has no feature key, so the result is null;
        // when several segments match the last wins, and only the text after the first "feature="
        // up to any second one is kept, so "a|feature= x |b" gives "x".
        String[] arr = String.valueOf(contentDesc).split("\\|");
        for (String it : arr) {
            if (it.contains("feature=")) {
                String[] values = it.split("feature=", -1);
                value = values[1].trim();
            }
        }
        return value;
    }

    public static String getViewId(View view) {
        String viewId = null;
        try {
            if (TextUtils.isEmpty(viewId)) {
                // Only ids passing isValid are looked up; getResourceEntryName throws for ids
                // unknown to the resources, leaving the result null, as does a view without a
                // valid id.
                if (isValid(view.getId())) {
                    viewId = view.getContext().getResources().getResourceEntryName(view.getId());
                }
            }
        } catch (Exception e) {
        }
        return viewId;
    }

    /**
     * Mirrors getViewFeature(String) for the "text=" key, returning null on null or empty input or
     * when no segment matches; "type=btn|text= Pay " gives "Pay".
     */
    public static String getViewText(String contentDesc) {
        String value = null;
        if (TextUtils.isEmpty(contentDesc)) {
            return value;
        }
        String[] arr = contentDesc.split("\\|");
        for (String it : arr) {
            if (it.contains("text=")) {
                String[] values = it.split("text=", -1);
                value = values[1].trim();
            }
        }
        return value;
    }

    public static String getXpath(View v) {
        String xpath;
        // 如果是对话框，则通过对话框状态监测器获取节点信息

        Object tag = v.getTag(R.id.aes_tag_view_dialog_or_popup);
        // Views tagged as dialog or popup content are resolved through the dialog observer, all
        // others through the view-tree observer; both return the node's original path.
        if (tag != null) {
            xpath = DialogStatusObservable.getInstance().getViewNode(v).getViewOriginalPath();
        } else {
            xpath = ViewTreeStatusObservable.getInstance().getViewNode(v).getViewOriginalPath();
        }

        return xpath;
    }

    @SuppressLint("NewApi")
    public static boolean hasSystemDialogPermission() {
        // Needs a foreground Activity that is not finishing, otherwise false; where
        // Settings.canDrawOverlays is missing the call throws NoSuchMethodError and the reflective
        // app-op check is used instead.
        Activity act = AppStateManager.getInstance().getForegroundActivity();
        if (act != null && !act.isFinishing()) {
            try {
                return Settings.canDrawOverlays(act);
            } catch (NoSuchMethodError e) {
                return canDrawOverlaysUsingReflection(act);
            }
        }
        return false;
    }

    /**
     * 比对时间戳判断是否点击事件500MS内触发
     *
     * @param view 点击控件
     * @return 是否重复事件
     */
    public static boolean isDoubleClick(View view) {
        if (view == null) {
            return false;
        }
        try {
            // The last accepted click time is kept as a string tag; a click within 500 ms returns
            // true and leaves the tag unchanged, so clicks at 1000, 1300 and 1600 ms give false,
            // true, false, with the tag ending at 1600.
            long timestamp2 = SystemClock.elapsedRealtime();
            String timestamp1 = (String) view.getTag(R.id.aes_tag_view_onclick_timestamp);
            if (!TextUtils.isEmpty(timestamp1)) {
                long timestamp = Long.parseLong(timestamp1);
                long time = timestamp2 - timestamp;
                if (time < 500) {
                    return true;
                }
            }
            view.setTag(R.id.aes_tag_view_onclick_timestamp, String.valueOf(timestamp2));
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isMIUIDevice() {
        return "Xiaomi".equals(DeviceInfo.getManufacturer());
    }

    /**
     * 判断状态栏是否显示
     *
     * @param activity Activity
     * @return 是否显示状态栏
     */
    public static boolean isStatusBarShown(Activity activity) {
        // True exactly when FLAG_FULLSCREEN is clear in the window flags: masking with its
        // complement leaves the flags unchanged only if that bit was not set.
        int featureFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        int featureFlag2 = activity.getWindow().getAttributes().flags;
        return (~featureFlag & featureFlag2) == featureFlag2;
    }

    public static boolean isViewIgnored(View v) {
        try {
            // A missing tag unboxes null and a non-Boolean tag fails the cast; both are caught, so
            // only an explicit Boolean true marks a view ignored.
            Object tag = v.getTag(R.id.aes_tag_view_ignored);
            return (Boolean) tag;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Accepts an id only when it is not -1 and both of its two highest bytes are non-zero:
     * 0x7f0a0012 passes, while 0x00000005 and 0x7f000012 fail.
     */
    private static boolean isValid(int id) {
        boolean result = id != -1
                && (id & 0xff000000) != 0
                && (id & 0x00ff0000) != 0;
        return result;
    }

    private static String traverseParentViewTag(View v) {
        try {
            String value = null;
            // Starts at the parent, not the view, and climbs while ancestors are Views until a
            // non-empty fragment-name tag is found; with no match the result is null, and "" comes
            // back only after a caught exception.
            ViewParent vp = v.getParent();
            while (TextUtils.isEmpty(value) && vp instanceof View) {
                View bv = (View) vp;
                value = (String) bv.getTag(R.id.aes_tag_view_fragment_name);
                vp = vp.getParent();
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static List<AutologCommonBean> getTrackData(Activity activity) {
        // The schema is looked up by the Activity's page id; a missing or empty schema returns
        // null.
        String autologPageId = AES.getPageID(activity);
        String s = TrackerPluginAdata.getInstance().getSchema(autologPageId);
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        try {
            JSONObject jsonObject = JSON.parseObject(s);
            JSONArray mJSONArray = jsonObject.getJSONArray("data");
            List<AutologCommonBean> autologCommonBeanList = JSON.parseArray(mJSONArray.toJSONString(), AutologCommonBean.class);
            // Each share is in tenths of a percent of the total, by integer division on PV or UV
            // depending on the selected indicator: PVs of 30 and 90 total 120 and give shares 250
            // and 750; any exception, parse errors included, returns null.
            if (TextUtils.equals("PV", TrackerPluginAdata.getInstance().getDataIndicators())) {
                int allPv = 0;
                for (AutologCommonBean autologCommonBean : autologCommonBeanList) {
                    allPv += autologCommonBean.autolog_pv;
                }
                for (AutologCommonBean autologCommonBean : autologCommonBeanList) {
                    autologCommonBean.percentage = autologCommonBean.autolog_pv * 1000 / allPv;
                    autologCommonBean.pid = AES.getConfig("pid");
                    autologCommonBean.pageId = autologPageId;
                }
            } else {
                int allUv = 0;
                for (AutologCommonBean autologCommonBean : autologCommonBeanList) {
                    allUv += autologCommonBean.autolog_uv;
                }
                for (AutologCommonBean autologCommonBean : autologCommonBeanList) {
                    autologCommonBean.percentage = autologCommonBean.autolog_uv * 1000 / allUv;
                    autologCommonBean.pid = AES.getConfig("pid");
                    autologCommonBean.pageId = autologPageId;
                }
            }
            return autologCommonBeanList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Depth-first into the shared builder: invisible children are skipped with their whole
     * subtree, containers are recursed into, and each leaf's non-empty getViewText output is
     * appended with a trailing "-"; a null builder is replaced, a null group returns the text so
     * far, and any Throwable returns the partial text.
     */
    public static String traverseView(StringBuilder s, ViewGroup view) {
        try {
            if (s == null) {
                s = new StringBuilder();
            }
            if (view == null) {
                return s.toString();
            }
            for (int i = 0, count = view.getChildCount(); i < count; ++i) {
                View childView = view.getChildAt(i);
                if (childView != null && childView.getVisibility() == View.VISIBLE) {
                    if (childView instanceof ViewGroup) {
                        traverseView(s, ((ViewGroup) childView));
                    } else {
                        String contentDescText = AESUtil.getViewText(childView);
                        if (!TextUtils.isEmpty(contentDescText)) {
                            s.append(contentDescText).append("-");
                        }
                    }
                }
            }

            return s.toString();
        } catch (Throwable e) {
        }

        return s != null ? s.toString() : "";
    }
}
