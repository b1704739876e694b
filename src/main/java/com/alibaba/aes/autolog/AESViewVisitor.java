/*
 * Walks a view tree depth-first and wraps each visited view's accessibility delegate in a tracking
 * delegate so that clicks can be reported. visit starts the walk at the root, and each view goes
 * to accumulate. A ViewGroup's children are descended into only when they have a visible local
 * rect, and that visibility result is recorded in ViewCache. The concrete visitor keeps a weak map
 * from each view to the wrapper it installed, and cleanup uses that map to unwrap or unlink each
 * wrapper. Each wrapper chains to the delegate it replaced, so every event passes through each
 * layer in turn.
 */
package com.alibaba.aes.autolog;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.alibaba.aes.autolog.cache.ViewCache;
import com.alibaba.aes.log.AESLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN) public abstract class AESViewVisitor {
    private static final String LOGTAG = "AESViewVisitor";

    protected AESViewVisitor() {
    }

    /**
     * 递归地为 View 树中可见的 View 安装 AccessibilityDelegate
     * @param rootView
     */
    private void installAccessibilityDelegate(View rootView) {
        if (null == rootView) {
            return;
        }

        // accumulate runs before the child loop, so a parent is wrapped before its descendants;
        // the root itself is accumulated with no visibility check.
        accumulate(rootView);

        if (rootView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) rootView;
            int childCount = group.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                // getLocalVisibleRect fills this fresh Rect and returns false when none of the
                // child is visible, and then the child's whole subtree is skipped.
                Rect rectVisible = new Rect();
                boolean localVisibleRect = child.getLocalVisibleRect(rectVisible);
                // The result is cached for every child, visible or not, so ViewCache also holds
                // entries for skipped views.
                ViewCache.getInstance().setLocalVisibleRect(child, localVisibleRect);
                if (localVisibleRect) {
                    installAccessibilityDelegate(child);
                }
            }
        }
    }

    /**
     * 接口入口函数
     * @param rootView
     */
    public void visit(View rootView) {
        installAccessibilityDelegate(rootView);
    }

    /**
     * 取得监听器，存入缓存中
     * @param v
     */
    protected abstract void accumulate(View v);

    /**
     * 若接口不再被调用，那么移除所有监听器并清除缓存
     */
    public abstract void cleanup();

    /**
     * 描述
     * @return
     */
    protected abstract String name();

    /**
     * Base for visitors that report clicks; the wrapper calls fireEvent and compares names against
     * getEventName.
     */
    private static abstract class EventTriggeringVisitor extends AESViewVisitor {

        /**
         * 触发点击埋点
         * @param v
         */
        protected void fireEvent(View v) {
            AESAutoLogHelper.trackViewOnClick(v);
        }

        /**
         * 事件名称
         * @return
         */
        protected String getEventName() {
            return "Click";
        }
    }

    public static class AddAccessibilityEventVisitor extends EventTriggeringVisitor {
        /**
         * Weak keys let views the app drops be garbage-collected before cleanup runs; their
         * entries then disappear from the map.
         */
        private final WeakHashMap<View, TrackingAccessibilityDelegate> mWatching;

        public AddAccessibilityEventVisitor() {
            mWatching = new WeakHashMap<View, TrackingAccessibilityDelegate>();
        }

        /**
         * 获取 View 的 AccessibilityDelegate
         * @param v
         * @return
         */
        private View.AccessibilityDelegate getOldDelegate(View v) {
            try {
                // Looked up by reflection; any failure returns null, which accumulate treats as
                // having no previous delegate, so the new wrapper forwards to nothing.
                Method getDelegate = v.getClass().getMethod("getAccessibilityDelegate", null);

                View.AccessibilityDelegate ret = (View.AccessibilityDelegate) getDelegate.invoke(v, null);
                return ret;
            } catch (NoSuchMethodException e) {
                // Total failure, no method exists.
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
                AESLog.i(LOGTAG, "getAccessibilityDelegate threw an exception when called.", e);
            }

            return null;
        }

        /**
         * 取得监听器，存入缓存中
         * @param v
         */
        @Override
        public void accumulate(View v) {
            View.AccessibilityDelegate realDelegate = getOldDelegate(v);
            // If a click-tracking wrapper already sits anywhere in the chain, the view is left
            // alone. Example: on a second visit, accumulate finds the first wrapper,
            // willFireEvent("Click") returns true, and no second layer is stacked.
            if (realDelegate instanceof TrackingAccessibilityDelegate) {
                TrackingAccessibilityDelegate trackingDelegate = (TrackingAccessibilityDelegate) realDelegate;
                if (trackingDelegate.willFireEvent(getEventName())) {
                    return;
                }
            }

            // The wrapper keeps the previous delegate, which may be null or an app's own delegate,
            // so events still reach it.
            TrackingAccessibilityDelegate newDelegate = new TrackingAccessibilityDelegate(realDelegate);
            v.setAccessibilityDelegate(newDelegate);
            mWatching.put(v, newDelegate);
        }

        /**
         * 清楚监听器
         */
        @Override
        public void cleanup() {
            // If a wrapper is still the view's outermost delegate, the view gets back what it
            // wrapped. If another tracking wrapper has since been put on top, this wrapper is
            // unlinked from inside that chain. If a non-tracking delegate replaced it, nothing is
            // changed.
            for (Map.Entry<View, TrackingAccessibilityDelegate> viewDelegate : mWatching.entrySet()) {
                View v = viewDelegate.getKey();
                TrackingAccessibilityDelegate trackingDelegate = viewDelegate.getValue();
                View.AccessibilityDelegate realDelegate = getOldDelegate(v);

                if (realDelegate == trackingDelegate) {
                    v.setAccessibilityDelegate(trackingDelegate.getRealDelegate());
                } else if (realDelegate instanceof TrackingAccessibilityDelegate) {
                    ((TrackingAccessibilityDelegate) realDelegate).removeFromDelegateChain(trackingDelegate);
                }
            }

            // Cleared after unwinding, so a repeated cleanup does nothing until the next visit.
            mWatching.clear();
        }

        @Override
        protected String name() {
            return getEventName() + " event when (1)";
        }

        private class TrackingAccessibilityDelegate extends View.AccessibilityDelegate {
            private View.AccessibilityDelegate mRealDelegate;

            /**
             * @param realDelegate 被包装的原 AccessibilityDelegate
             */
            public TrackingAccessibilityDelegate(View.AccessibilityDelegate realDelegate) {
                mRealDelegate = realDelegate;
            }

            /**
             * 获取 AccessibilityDelegate
             * @return
             */
            public View.AccessibilityDelegate getRealDelegate() {
                return mRealDelegate;
            }

            /**
             * 从代理链中移除指定的代理
             * @param relic
             */
            public void removeFromDelegateChain(TrackingAccessibilityDelegate relic) {
                // Recurses down the chain. Example: for chain A→B→C, removing B sets A's real
                // delegate to C. The walk stops at the first delegate that is not a tracking
                // wrapper.
                View.AccessibilityDelegate child = mRealDelegate;
                if (child == relic) {
                    mRealDelegate = relic.getRealDelegate();
                } else if (child instanceof TrackingAccessibilityDelegate) {
                    ((TrackingAccessibilityDelegate) child).removeFromDelegateChain(relic);
                }
            }

            /**
             * 发送可无障碍阅读消息
             * @param host
             * @param eventType
             */
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                // A click is reported first; every event type, clicks included, is then forwarded
                // unchanged to the wrapped delegate.
                if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    AddAccessibilityEventVisitor.this.fireEvent(host);
                }

                if (null != mRealDelegate) {
                    mRealDelegate.sendAccessibilityEvent(host, eventType);
                }
            }

            /**
             * 触发事件
             * @param eventName
             * @return
             */
            public boolean willFireEvent(String eventName) {
                // Matches when this wrapper's owning visitor uses the given name; otherwise it
                // asks the next tracking wrapper down, so the whole tracking part of the chain is
                // searched.
                if (AddAccessibilityEventVisitor.this.getEventName().equals(eventName)) {
                    return true;
                } else if (mRealDelegate instanceof TrackingAccessibilityDelegate) {
                    return ((TrackingAccessibilityDelegate) mRealDelegate).willFireEvent(eventName);
                }

                return false;
            }
        }
    }
}
