/*
 * Static entry points that turn clicks on views, list rows, radio buttons, expandable list entries
 * and dialog buttons into AES.sendAutoLog calls. Each entry point first checks the global switch
 * and the view and page filters, then resolves the page. It sends the view's feature, text and
 * XPath only when a page was found. Any exception is caught and dropped, so a tracking failure
 * returns quietly to the calling listener.
 */
package com.alibaba.aes.autolog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.alibaba.aes.AES;
import com.alibaba.aes.autolog.util.AESUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

public class AESAutoLogHelper {
    private static final String TAG = "AESAutoLogHelper";
    /**
     * Last accepted click time per dialog hash code, read and written only by isDeBounceTrack.
     */
    private static HashMap<Integer, Long> eventTimestamp = new HashMap<>();

    /**
     * Returns the view's activity, or null when there is no context, the activity is excluded, or
     * the enclosing fragment's class is excluded. Callers log nothing on null, so a view with no
     * resolvable activity is never logged.
     */
    private static Object getPage(View view) {
        Context context = view.getContext();
        if (context == null) {
            return null;
        }
        Activity activity = AESUtil.getActivityFromContext(context, view);
        if (activity != null && !AESAutoLog.instance().isAutoLog(activity.getClass())) {
            return null;
        }
        Object fragment = AESUtil.getFragmentFromView(view, activity);
        if (fragment != null && !AESAutoLog.instance().isAutoLog(fragment.getClass())) {
            return null;
        }
        return activity;
    }

    /**
     * 公共检查
     *
     * @return true 返回，false 继续
     */
    public static boolean isCommonCheckReturn() {
        if (!AES.isAutoLog()) {
            return true;
        }
        return false;
    }

    /**
     * 防抖
     *
     * @return true 防抖
     */
    private static boolean isDeBounceTrack(Object v) {
        // The timestamp is refreshed only on accepted clicks. Example: accepted at 1000 ms, a
        // click at 1300 ms is dropped (300 < 500), and one at 1600 ms is accepted (600 ms after
        // the stored 1000).
        long currentTime = SystemClock.elapsedRealtime();
        Object objTime = eventTimestamp.get(v.hashCode());
        if (objTime != null && currentTime - (Long) objTime < 500) {
            return true;
        }
        eventTimestamp.put(v.hashCode(), currentTime);
        return false;
    }

    /**
     * which is either a button id or a list position; the platform's button ids are negative, so
     * getButton returns null for list positions and the list branch handles them.
     */
    public static void trackDialog(DialogInterface dialog, int which) {
        try {
            if (isCommonCheckReturn()) {
                return;
            }
            Dialog v;
            if (dialog instanceof Dialog) {
                v = (Dialog) dialog;
            } else {
                v = null;
            }
            if (null == v) {
                return;
            }
            if (isDeBounceTrack(v)) {
                return;
            }
            // Falls back to the owner activity when the context does not resolve to an activity.
            Activity page = AESUtil.getActivityFromContext(v.getContext(), null);
            if (page == null) {
                page = v.getOwnerActivity();
            }
            // With no page found, the dialog is still logged, with a null page.
            if (page != null && !AESAutoLog.instance().isAutoLog(page.getClass())) {
                return;
            }
            if (AESAutoLog.instance().isViewIgnored(Dialog.class)) {
                return;
            }
            // The support library class is preferred; the androidx class is used only when the
            // support class cannot be loaded.
            Class tmpDialogClass = null;
            try {
                // 加载判断类型
                try {
                    tmpDialogClass = Class.forName("android.support.v7.app.AlertDialog");
                } catch (Exception e) {
                    tmpDialogClass = null;
                }
                Class appCompatDialogClass = null;
                try {
                    appCompatDialogClass = Class.forName("androidx.appcompat.app.AlertDialog");
                } catch (Exception e) {
                    appCompatDialogClass = null;
                }
                // When neither class is available, only platform AlertDialog instances are logged.
                if (tmpDialogClass == null
                        && appCompatDialogClass == null
                        && !(v instanceof AlertDialog)) {
                    // 两种对话框类型都不可用，忽略
                    return;
                }

                if (tmpDialogClass == null) {
                    tmpDialogClass = appCompatDialogClass;
                }

                String viewText = null;

                // Platform AlertDialog is handled first, so it is logged even when neither library
                // class exists.
                if (v instanceof AlertDialog) {
                    View targetView = null;
                    AlertDialog alertDialog = ((AlertDialog) v);
                    Button button = alertDialog.getButton(which);
                    if (button != null) {
                        targetView = button;
                        viewText = button.getText().toString();
                    } else {
                        ListView listView = alertDialog.getListView();
                        if (listView != null) {
                            ListAdapter adapter = listView.getAdapter();
                            // Only String items provide text; other item types leave viewText
                            // null, but the row can still be logged.
                            Object item = adapter.getItem(which);
                            if (item != null && item instanceof String) {
                                viewText = (String) item;
                            }
                            // getChildAt indexes visible children, so the position is offset by the
                            // first visible position. The row may be null when it is off screen.
                            targetView = listView.getChildAt(which - listView.getFirstVisiblePosition());
                        } else {
                            return;
                        }

                    }
                    // Nothing is sent when the row is off screen and getChildAt returned null.
                    if (targetView != null) {
                        AES.sendAutoLog(page, "dialog", viewText, AESUtil.getXpath(targetView), null);
                    }
                } else if (tmpDialogClass.isInstance(v)) {
                    View targetView = null;
                    Button button = null;
                    try {
                        Method method = v.getClass().getMethod("getButton", int.class);
                        if (method != null) {
                            button = (Button) method.invoke(v, which);
                            targetView = button;
                        }
                    } catch (Exception e) {
                        button = null;
                        targetView = null;
                    }
                    if (targetView != null) {
                        // Empty button text is logged as null rather than as an empty string.
                        viewText = (TextUtils.isEmpty(button.getText()) ? null : button.getText().toString());
                    } else {
                        ListView listView = null;
                        try {
                            Method method = v.getClass().getMethod("getListView");
                            if (method != null) {
                                listView = (ListView) method.invoke(v);
                                if (listView != null) {
                                    ListAdapter adapter = listView.getAdapter();
                                    Object item = adapter.getItem(which);
                                    if (item != null && item instanceof String) {
                                        viewText = (String) item;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            listView = null;
                            viewText = null;
                        }
                        // The row lookup uses the same visible-position offset as the platform
                        // branch.
                        if (listView != null) {
                            try {
                                targetView = listView.getChildAt(which - listView.getFirstVisiblePosition());
                            } catch (Exception e) {
                                targetView = null;
                            }
                        }
                    }
                    if (targetView != null) {
                        AES.sendAutoLog(page, "dialog", viewText, AESUtil.getXpath(targetView), null);
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
            }


        } catch (Exception e) {
        }
    }

    public static void trackExpandableListViewOnChildClick(ExpandableListView view, View clickedView, int groupPosition, int childPosition) {
        try {
            if (null == view || clickedView == null || isCommonCheckReturn()) {
                return;
            }
            if (AESAutoLog.instance().isViewIgnored(ExpandableListView.class)) {
                return;
            }
            // A click is dropped when either the list or the clicked child is marked ignored.
            if (AESUtil.isViewIgnored(view) || AESUtil.isViewIgnored(clickedView)) {
                return;
            }
            Object page = getPage(view);
            if (page != null) {
                AES.sendAutoLog(page, "ExpandableListView", AESUtil.getTotalViewText(clickedView), AESUtil.getXpath(clickedView), null);
            }
        } catch (Exception e) {
        }
    }

    public static void trackExpandableListViewOnGroupClick(ExpandableListView view, View clickedView, int groupPosition) {
        try {
            if (null == view || clickedView == null || isCommonCheckReturn()) {
                return;
            }
            if (AESAutoLog.instance().isViewIgnored(ExpandableListView.class)) {
                return;
            }
            // Unlike the child-click path, only the list view itself is checked here.
            if (AESUtil.isViewIgnored(view)) {
                return;
            }
            Object page = getPage(view);
            if (page != null) {
                AES.sendAutoLog(page, "ExpandableListView", AESUtil.getTotalViewText(clickedView), AESUtil.getXpath(clickedView), null);
            }
        } catch (Exception e) {
        }
    }

    public static void trackListView(AdapterView<?> parent, View view, int position) {
        try {
            if (view == null || isCommonCheckReturn()) {
                return;
            }
            if (AESUtil.isViewIgnored(view)) {
                return;
            }
            Object page = getPage(view);
            // Clicks for which AESUtil.isDoubleClick reports true are not sent.
            if (page != null && !AESUtil.isDoubleClick(view)) {
                AES.sendAutoLog(page, AESUtil.getViewFeature(view), AESUtil.getTotalViewText(view), AESUtil.getXpath(view), null);
            }
        } catch (Exception e) {
        }

    }

    public static void trackRadioGroup(RadioGroup group, int checkedId) {
        try {
            if (group == null || isCommonCheckReturn()) {
                return;
            }
            if (AESUtil.isViewIgnored(group)) {
                return;
            }
            View checkView = group.findViewById(checkedId);
            // Only a pressed button is logged, so a checked change made while the button is not
            // pressed, such as one set from code, is skipped.
            if (checkView != null && checkView.isPressed()) {
                Object page = getPage(group);
                if (page != null) {
                    AES.sendAutoLog(page, AESUtil.getViewFeature(checkView), AESUtil.getTotalViewText(checkView), AESUtil.getXpath(checkView), null);
                }
            }
        } catch (Exception e) {
        }
    }


    public static void trackViewOnClick(View view) {

        if (view == null) {
            return;
        }
        trackViewOnClick(view, view.isPressed());
    }

    public static void trackViewOnClick(View view, boolean isLongClick) {

        try {
            // The checks run in order: global switch, ignored view, then page resolution; the
            // first failing check ends the call.
            if (view == null || isCommonCheckReturn()) {
                return;
            }

            if (AESUtil.isViewIgnored(view)) {
                return;
            }

            Object page = getPage(view);
            if (page != null && !AESUtil.isDoubleClick(view)) {
                AES.sendAutoLog(page, AESUtil.getViewFeature(view), AESUtil.getTotalViewText(view), AESUtil.getXpath(view), null);
            }
        } catch (Exception e) {
        }
    }
}
