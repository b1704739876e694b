/*
 * Keeps the page and view-type filters that decide whether auto-logging applies. Pages are
 * excluded by storing their class hash codes in an inherited list, or by carrying the
 * AESIgnoreTrackAppClick annotation. View types are excluded by an inherited class list that also
 * covers subclasses. Both lists are created lazily on first use.
 */
package com.alibaba.aes.autolog;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AESAutoLog
        extends AbstractAutoLogAPI {
    public static AESAutoLog instance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 页面需要关闭自动采集(即忽略页面采集)<p/>
     */
    public void clearAutoLog(Class<?> activityClass) {
        if (activityClass == null) {
            return;
        }
        if (mIgnoredAutoLogPages == null) {
            mIgnoredAutoLogPages = new ArrayList<>();
        }
        try {
            // The class's hash code, boxed as an Integer, is the stored key; duplicates are
            // skipped.
            final int key = activityClass.hashCode();
            if (!mIgnoredAutoLogPages.contains(key)) {
                mIgnoredAutoLogPages.add(key);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 页面需要开启自动采集(即取消页面忽略采集)<p/>
     */
    public void enableAutoLog(Class<?> activityClass) {
        if (activityClass == null) {
            return;
        }
        if (mIgnoredAutoLogPages == null) {
            mIgnoredAutoLogPages = new ArrayList<>();
        }
        try {
            final int key = activityClass.hashCode();
            if(mIgnoredAutoLogPages.size()>0){
                Iterator<Integer> iterator = mIgnoredAutoLogPages.iterator();
                while(iterator.hasNext()){
                    Integer next = iterator.next();
                    // Only the first matching key is removed, which is enough because clearAutoLog
                    // never adds a duplicate.
                    if(next.intValue() == key){
                        iterator.remove();
                        return;
                    }
                }

            }
        } catch (Exception e) {
        }
    }
    /**
     * 获取过滤ViewType列表<p/>
     */
    public List<Class> getIgnoredViewTypeList() {
        // Returns the live list, so callers that add to it change the filter directly.
        if (mIgnoredViewTypeList == null) {
            mIgnoredViewTypeList = new ArrayList<>();
        }
        return mIgnoredViewTypeList;
    }

    /**
     * 忽略该View类型的自动采集<p/>
     */
    public void ignoreViewType(Class ignoredViewType) {
        if (ignoredViewType == null) {
            return;
        }
        if (mIgnoredViewTypeList == null) {
            mIgnoredViewTypeList = new ArrayList<>();
        }
        if (!mIgnoredViewTypeList.contains(ignoredViewType)) {
            mIgnoredViewTypeList.add(ignoredViewType);
        }
    }

    /**
     * 该页面是否需要采集 true是采集 false是不采集<p/>
     */
    public boolean isAutoLog(Class<?> activityClass) {
        if (activityClass == null) {
            return false;
        }
        // An excluded page is rejected before the annotation check is even made.
        if (mIgnoredAutoLogPages != null && mIgnoredAutoLogPages.contains(activityClass.hashCode())) {
            return false;
        }

        Annotation annotation = activityClass.getAnnotation(AESIgnoreTrackAppClick.class);
        if (annotation == null) {
            return true;
        }
        return false;
    }

    /**
     * 页面中的该View类型是否需要忽略采集 true是忽略采集 false代表不忽略，也就是可以采集<p/>
     */
    public boolean isViewIgnored(Class viewType) {
        if (viewType == null) {
            return true;
        }
        try {
            List<Class> ignoredViewTypeList = getIgnoredViewTypeList();
            if (ignoredViewTypeList.isEmpty()) {
                return false;
            }
            for (Class ignoredViewType : ignoredViewTypeList) {
                // isAssignableFrom also matches subclasses: ignoring ListView also ignores
                // ExpandableListView.
                if (ignoredViewType.isAssignableFrom(viewType)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // A failure during the check is treated as ignored, so nothing is logged.
            return true;
        }
    }

    /**
     * 页面组需要关闭自动采集(即忽略页面组采集)<p/>
     */
    public void clearAutoLog(List<Class<?>> activityClassList) {
        // Bulk form of clearAutoLog; null entries in the list are skipped.
        if (activityClassList == null || activityClassList.size() == 0) {
            return;
        }
        if (mIgnoredAutoLogPages == null) {
            mIgnoredAutoLogPages = new ArrayList<>();
        }
        for (Class<?> activityClass : activityClassList) {
            if (activityClass == null) {
                continue;
            }
            final int key = activityClass.hashCode();
            if (!mIgnoredAutoLogPages.contains(key)) {
                mIgnoredAutoLogPages.add(key);
            }
        }
    }

    private static class SingletonHolder {
        private final static AESAutoLog INSTANCE = new AESAutoLog();
    }
}
