/*
 * Attaches layout-driven view visitors to the view trees of activities, dialogs and popup windows,
 * and tears them down again. Public add and remove calls dispatch on the target type. Dialogs and
 * popups are held through WeakReference keys and grouped by the activity their context resolves
 * to, so removing an activity also removes its dialogs and popups. Each tracked root gets an
 * EditBinding that re-runs an AddAccessibilityEventVisitor on every global layout until it is
 * killed. Every kill is posted to a handler bound to the main looper.
 */
package com.alibaba.aes.autolog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.alibaba.aes.AES;
import com.alibaba.aes.autolog.util.AESUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AESAssistAutoLog
        extends AbstractAutoLogAPI {
    /**
     * Bound to the main looper in the constructor, so every EditBinding teardown runs on the main
     * thread whichever thread called remove or clear.
     */
    private final Handler mUiThreadHandler;
    /**
     * At most one binding per activity; keyed by the activity object itself, not a weak reference.
     */
    private final Map<Activity, EditBinding> mCurrentActivityEdits;
    /**
     * Groups the dialog references created under each activity so removeActivity can find and kill
     * their bindings; the sets hold the same reference objects used as keys in
     * mCurrentDialogEdits.
     */
    private final Map<Activity, Set<WeakReference<Dialog>>> mCurrentActivityDialogs;
    /**
     * WeakReference does not override equals, so lookups here match only the identical reference
     * object; findDialogReference exists to hand back that object.
     */
    private final Map<WeakReference<Dialog>, EditBinding> mCurrentDialogEdits;
    /**
     * Popup counterpart of mCurrentActivityDialogs, holding the same reference objects that key
     * mCurrentPopupEdits.
     */
    private final Map<Activity, Set<WeakReference<PopupWindow>>> mCurrentActivityPopups;
    /**
     * Matched by reference identity, as with mCurrentDialogEdits.
     */
    private final Map<WeakReference<PopupWindow>, EditBinding> mCurrentPopupEdits;

    public AESAssistAutoLog() {
        mUiThreadHandler = new Handler(Looper.getMainLooper());
        mCurrentActivityEdits = new HashMap<>();
        mCurrentActivityDialogs = new HashMap<>();
        mCurrentDialogEdits = new HashMap<>();
        mCurrentActivityPopups = new HashMap<>();
        mCurrentPopupEdits = new HashMap<>();
    }

    /**
     * Creates the activity binding only on first registration; later calls for the same activity
     * are no-ops. Callers do the auto-log checks before calling this.
     */
    private void addMonitorOnActivity(Activity activity) {
        synchronized (mCurrentActivityEdits) {
            if (!mCurrentActivityEdits.containsKey(activity)) {
                // The decor view's root covers the whole window, so the visitor sees every view
                // the activity shows.
                View rootView = activity.getWindow().getDecorView().getRootView();
                AESViewVisitor.AddAccessibilityEventVisitor addAccessibilityEventVisitor = new AESViewVisitor.AddAccessibilityEventVisitor();
                EditBinding editBinding = new EditBinding(rootView, addAccessibilityEventVisitor, mUiThreadHandler);
                mCurrentActivityEdits.put(activity, editBinding);
            }
        }
    }

    /**
     * Registers a dialog only when global auto-logging is on, the dialog is still reachable, and
     * both the owning activity's class and the dialog's class pass AESAutoLog.isAutoLog. A dialog
     * whose context resolves to no activity is not tracked.
     */
    private void addMonitorOnDialog(WeakReference<Dialog> reference) {
        if (!AES.isAutoLog() || reference == null || reference.get() == null) {
            return;
        }
        Activity activity = AESUtil.getActivityFromContext(reference.get().getContext(), null);
        if (activity != null && AESAutoLog.instance().isAutoLog(activity.getClass()) && AESAutoLog.instance().isAutoLog(reference.get().getClass())) {
            synchronized (mCurrentActivityDialogs) {
                if (!mCurrentActivityDialogs.containsKey(activity)) {
                    mCurrentActivityDialogs.put(activity, new HashSet<WeakReference<Dialog>>());
                }
                // Adding an identical reference twice leaves the set unchanged, because identity
                // is how these references compare.
                mCurrentActivityDialogs.get(activity).add(reference);
            }
            synchronized (mCurrentDialogEdits) {
                // Guards against a second binding (and a second layout listener) when the same
                // dialog is added twice.
                if (!mCurrentDialogEdits.containsKey(reference)) {
                    View rootView = reference.get().getWindow().getDecorView().getRootView();
                    AESViewVisitor.AddAccessibilityEventVisitor visitor = new AESViewVisitor.AddAccessibilityEventVisitor();
                    EditBinding binding = new EditBinding(rootView, visitor, mUiThreadHandler);
                    mCurrentDialogEdits.put(reference, binding);
                }
            }
        }
    }

    /**
     * Same flow as addMonitorOnDialog, but the activity comes from the popup's content view
     * context, since a PopupWindow has no context of its own.
     */
    private void addMonitorOnPopupWindow(WeakReference<PopupWindow> reference) {
        if (!AES.isAutoLog() || reference == null || reference.get() == null) {
            return;
        }
        Activity activity = AESUtil.getActivityFromContext(reference.get().getContentView().getContext(), null);
        if (activity != null && AESAutoLog.instance().isAutoLog(activity.getClass()) && AESAutoLog.instance().isAutoLog(reference.get().getClass())) {
            synchronized (mCurrentActivityPopups) {
                if (!mCurrentActivityPopups.containsKey(activity)) {
                    mCurrentActivityPopups.put(activity, new HashSet<WeakReference<PopupWindow>>());
                }
                mCurrentActivityPopups.get(activity).add(reference);
            }
            synchronized (mCurrentPopupEdits) {
                if (!mCurrentPopupEdits.containsKey(reference)) {
                    // The root of the content view is visited, as PopupWindow offers no window
                    // decor view.
                    View rootView = reference.get().getContentView().getRootView();
                    AESViewVisitor.AddAccessibilityEventVisitor visitor = new AESViewVisitor.AddAccessibilityEventVisitor();
                    EditBinding binding = new EditBinding(rootView, visitor, mUiThreadHandler);
                    mCurrentPopupEdits.put(reference, binding);
                }
            }
        }
    }

    /**
     * Returns the reference object already stored as a key for this dialog, so later map lookups
     * by identity succeed; scanning costs one pass over the tracked dialogs.
     */
    private WeakReference<Dialog> findDialogReference(Dialog dialog) {
        synchronized (mCurrentDialogEdits) {
            for (WeakReference<Dialog> reference : mCurrentDialogEdits.keySet()) {
                if (reference.get() == dialog) {
                    return reference;
                }
            }
        }
        // An untracked dialog gets a fresh reference, which becomes the key if addMonitorOnDialog
        // registers it.
        return new WeakReference<>(dialog);
    }

    /**
     * Popup counterpart of findDialogReference, keeping popup references stable across add and
     * remove calls.
     */
    private WeakReference<PopupWindow> findPopupReference(PopupWindow popupWindow) {
        synchronized (mCurrentPopupEdits) {
            for (WeakReference<PopupWindow> reference : mCurrentPopupEdits.keySet()) {
                if (reference.get() == popupWindow) {
                    return reference;
                }
            }
        }
        return new WeakReference<>(popupWindow);
    }

    /**
     * The holder class is initialised on the first call, so the single instance and its
     * main-looper handler are created lazily.
     */
    public static AESAssistAutoLog instance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Kills every activity binding; the kills are only posted, so listeners detach on the next
     * main-thread pass.
     */
    private void removeAllActivity() {
        synchronized (mCurrentActivityEdits) {
            for (Map.Entry<Activity, EditBinding> entry : mCurrentActivityEdits.entrySet()) {
                EditBinding binding = entry.getValue();
                if (binding == null)
                    continue;
                binding.kill();
            }
            mCurrentActivityEdits.clear();
        }
    }

    /**
     * Drops the activity-to-dialog grouping first, then kills and forgets every dialog binding.
     */
    private void removeAllDialog() {
        mCurrentActivityDialogs.clear();
        synchronized (mCurrentDialogEdits) {
            for (Map.Entry<WeakReference<Dialog>, EditBinding> entry : mCurrentDialogEdits
                    .entrySet()) {
                EditBinding binding = entry.getValue();
                if (binding == null)
                    continue;
                binding.kill();
            }
            mCurrentDialogEdits.clear();
        }
    }

    /**
     * Finds the activity by identity, then for each of its dialog references scans
     * mCurrentDialogEdits, removing and killing the binding whose key is that exact reference.
     * Example: an activity with two tracked dialogs costs two full scans of the dialog map.
     */
    private void removeAllDialogMonitorOnActivity(Activity activity) {
        synchronized (mCurrentActivityDialogs) {
            for (Activity item : mCurrentActivityDialogs.keySet()) {
                if (item == activity) {
                    Set<WeakReference<Dialog>> dialogs = mCurrentActivityDialogs.get(activity);
                    // A missing set means nothing was registered for this activity, so the method
                    // ends here.
                    if (dialogs == null)
                        return;
                    for (WeakReference<Dialog> dialog : dialogs) {
                        Iterator<Map.Entry<WeakReference<Dialog>, EditBinding>> iterator = mCurrentDialogEdits
                                .entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<WeakReference<Dialog>, EditBinding> entry = iterator.next();
                            WeakReference<Dialog> match = entry.getKey();
                            if (match == dialog) {
                                EditBinding binding = entry.getValue();
                                iterator.remove();
                                if (binding == null)
                                    continue;
                                binding.kill();
                            }
                        }
                    }
                }
            }
            // Removing the activity entry last keeps the set available for the whole scan above.
            mCurrentActivityDialogs.remove(activity);
        }
    }

    /**
     * Popup counterpart of removeAllDialogMonitorOnActivity, matching popup references by
     * identity.
     */
    private void removeAllPopupMonitorOnActivity(Activity activity) {
        synchronized (mCurrentActivityPopups) {
            for (Activity item : mCurrentActivityPopups.keySet()) {
                if (item == activity) {
                    Set<WeakReference<PopupWindow>> popupWindows = mCurrentActivityPopups.get(activity);
                    if (popupWindows == null)
                        return;
                    for (WeakReference<PopupWindow> popupWindow : popupWindows) {
                        Iterator<Map.Entry<WeakReference<PopupWindow>, EditBinding>> iterator = mCurrentPopupEdits
                                .entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<WeakReference<PopupWindow>, EditBinding> entry = iterator.next();
                            WeakReference<PopupWindow> match = entry.getKey();
                            if (match == popupWindow) {
                                EditBinding binding = entry.getValue();
                                iterator.remove();
                                if (binding == null) {
                                    continue;
                                }
                                binding.kill();
                            }
                        }
                    }
                }
            }
            // Removed after the scan so the popup set stays readable while its bindings are
            // killed.
            mCurrentActivityPopups.remove(activity);
        }
    }

    /**
     * Clears the activity-to-popup grouping, then kills and forgets every popup binding.
     */
    private void removeAllPopupWindow() {
        mCurrentActivityPopups.clear();
        synchronized (mCurrentPopupEdits) {
            for (Map.Entry<WeakReference<PopupWindow>, EditBinding> entry : mCurrentPopupEdits
                    .entrySet()) {
                EditBinding binding = entry.getValue();
                if (binding == null) {
                    continue;
                }
                binding.kill();
            }
            mCurrentPopupEdits.clear();
        }
    }

    /**
     * Removes the activity entry even when no binding exists; only a present binding is killed.
     */
    private void removeMonitorOnActivity(Activity activity) {
        synchronized (mCurrentActivityEdits) {
            EditBinding binding = mCurrentActivityEdits.get(activity);
            mCurrentActivityEdits.remove(activity);
            if (binding != null) {
                binding.kill();
                return;
            }
        }
    }

    /**
     * Does nothing once the dialog has been collected or when no activity can be resolved for it;
     * otherwise drops the reference from its activity's set, then removes and kills its binding.
     */
    private void removeMonitorOnDialog(WeakReference<Dialog> reference) {
        if (reference == null || reference.get() == null) {
            return;
        }
        Activity activity = AESUtil.getActivityFromContext(reference.get().getContext(), null);
        if (activity != null) {
            synchronized (mCurrentActivityDialogs) {
                for (Activity item : mCurrentActivityDialogs.keySet()) {
                    if (item == activity) {
                        Set<WeakReference<Dialog>> set = mCurrentActivityDialogs.get(activity);
                        if (set == null)
                            return;
                        // Set removal relies on the reference being the identical object handed
                        // out by findDialogReference.
                        set.remove(reference);
                    }
                }
            }
            synchronized (mCurrentDialogEdits) {
                EditBinding binding = mCurrentDialogEdits.get(reference);
                mCurrentDialogEdits.remove(reference);
                if (binding != null) {
                    binding.kill();
                    return;
                }
            }
        }
    }

    /**
     * Popup counterpart of removeMonitorOnDialog, resolving the activity through the content
     * view's context.
     */
    private void removeMonitorOnPopup(WeakReference<PopupWindow> reference) {
        if (reference == null || reference.get() == null) {
            return;
        }
        Activity activity = AESUtil.getActivityFromContext(reference.get().getContentView().getContext(), null);
        if (activity != null) {
            synchronized (mCurrentActivityPopups) {
                for (Activity item : mCurrentActivityPopups.keySet()) {
                    if (item == activity) {
                        Set<WeakReference<PopupWindow>> set = mCurrentActivityPopups.get(activity);
                        if (set == null)
                            return;
                        set.remove(reference);
                    }
                }
            }
            synchronized (mCurrentPopupEdits) {
                EditBinding binding = mCurrentPopupEdits.get(reference);
                mCurrentPopupEdits.remove(reference);
                if (binding != null) {
                    binding.kill();
                    return;
                }
            }
        }
    }

    /**
     * 手动添加采集目标(支持页面，对话框，弹出框采集)
     *
     * @param object 采集目标实例 {@link Activity} or {@link Dialog} or {@link PopupWindow}
     */
    public void add(Object object) {
        // Objects that are none of the three supported types are ignored without error.
        if (object instanceof Activity) {
            addActivity((Activity) object);
        } else if (object instanceof Dialog) {
            addDialog((Dialog) object);
        } else if (object instanceof PopupWindow) {
            addPopupWindow((PopupWindow) object);
        }
    }

    /**
     * 手动添加采集目标(页面采集)
     *
     * @param activity 页面实例
     */
    public void addActivity(Activity activity) {
        // An activity excluded through AESAutoLog or annotated to skip tracking gets no binding.
        if (!AES.isAutoLog() || !AESAutoLog.instance().isAutoLog(activity.getClass())) {
            return;
        }
        addMonitorOnActivity(activity);
    }

    /**
     * 手动添加采集目标(对话框采集)
     *
     * @param dialog 对话框实例
     */
    public void addDialog(Dialog dialog) {
        // Reusing the stored reference makes a repeated add for the same dialog find the existing
        // binding instead of creating another.
        WeakReference<Dialog> weakReference = findDialogReference(dialog);
        addMonitorOnDialog(weakReference);
    }

    /**
     * 手动添加采集目标(弹出框采集)
     *
     * @param popupWindow 弹出框实例
     */
    public void addPopupWindow(PopupWindow popupWindow) {
        // Same reference reuse as addDialog, applied to popup windows.
        WeakReference<PopupWindow> weakReference = findPopupReference(popupWindow);
        addMonitorOnPopupWindow(weakReference);
    }

    /**
     * 清除自动采集监控
     */
    public void clearAutoLog() {
        // Tears down every activity, dialog and popup binding; bindings can be registered again
        // afterwards through add.
        removeAllActivity();
        removeAllDialog();
        removeAllPopupWindow();
    }

    /**
     * 删除自动采集监控目标(页面、对话框、弹出框一同删除)
     *
     * @param activity 页面
     */
    public void destroy(final Activity activity) {
        // Kills the activity binding and those of its dialogs and popups through removeActivity.
        removeActivity(activity);
        mCurrentActivityEdits.remove(activity);
    }

    /**
     * 手动删除采集目标(页面、对话框、弹出框)
     *
     * @param object  页面、对话框、弹出框实例
     */
    public void remove(Object object) {
        if (object instanceof Activity) {
            removeActivity((Activity) object);
        } else if (object instanceof Dialog) {
            removeDialog((Dialog) object);
        } else if (object instanceof PopupWindow) {
            removePopupWindow((PopupWindow) object);
        }
    }

    /**
     * 删除自动采集监控目标(页面、对话框、弹出框一同删除)
     *
     * @param activity 页面
     */
    public void removeActivity(Activity activity) {
        // Order does not matter between the three steps: each works on its own maps.
        removeMonitorOnActivity(activity);
        removeAllDialogMonitorOnActivity(activity);
        removeAllPopupMonitorOnActivity(activity);
    }

    /**
     * 删除自动采集监控目标(对话框)
     *
     * @param dialog 对话框
     */
    public void removeDialog(Dialog dialog) {
        // Lookup returns the stored reference, so the identity-based removal in
        // removeMonitorOnDialog finds the registered entry.
        WeakReference<Dialog> weakReference = findDialogReference(dialog);
        removeMonitorOnDialog(weakReference);
    }

    /**
     * 删除自动采集监控目标(弹出框)
     *
     * @param popupWindow 弹出框
     */
    public void removePopupWindow(PopupWindow popupWindow) {
        // Same reference reuse as removeDialog, for popup windows.
        WeakReference<PopupWindow> weakReference = findPopupReference(popupWindow);
        removeMonitorOnPopup(weakReference);
    }

    /**
     * Ties one root view to one visitor: the visitor runs once at construction and again on every
     * global layout, until kill detaches it. The root is held weakly, so a binding does not keep a
     * discarded view tree reachable.
     */
    private static class EditBinding
            implements ViewTreeObserver.OnGlobalLayoutListener, Runnable {
        private final AESViewVisitor mEdit;
        private final WeakReference<View> mViewRoot;
        private final Handler mHandler;
        /**
         * Becomes false once cleanUp has run; from then on run returns immediately, so visitor
         * cleanup happens at most once.
         */
        private boolean mAlive;
        /**
         * Set by kill from any thread and read by run on the main thread; volatile makes the flag
         * visible across those threads.
         */
        private volatile boolean mDying;

        public EditBinding(View rootView, AESViewVisitor edit, Handler handler) {
            mEdit = edit;
            mViewRoot = new WeakReference<>(rootView);
            mHandler = handler;
            mAlive = true;
            mDying = false;
            // The listener is skipped when the observer is already dead; the first visit still
            // happens through the run call below.
            final ViewTreeObserver observer = rootView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(this);
            }
            run();
        }

        /**
         * Detaches the layout listener if the root view still exists, then lets the visitor undo
         * its work. Visitor cleanup runs even when the root has been collected.
         */
        private void cleanUp() {
            if (mAlive) {
                final View viewRoot = mViewRoot.get();
                if (null != viewRoot) {
                    final ViewTreeObserver observer = viewRoot.getViewTreeObserver();
                    if (observer.isAlive()) {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                }
                mEdit.cleanup();
            }
            mAlive = false;
        }

        /**
         * Marks the binding as dying and defers the actual teardown to the main thread; the next
         * run, from this post or a layout pass, performs cleanUp.
         */
        public void kill() {
            mDying = true;
            mHandler.post(this);
        }

        @Override
        public void onGlobalLayout() {
            // Every layout pass revisits the tree, so views added after registration are picked
            // up.
            run();
        }

        @Override
        public void run() {
            if (!mAlive) {
                return;
            }

            final View viewRoot = mViewRoot.get();
            // A collected root or a pending kill both end in cleanUp instead of another visit.
            if (null == viewRoot || mDying) {
                cleanUp();
            } else {
                mEdit.visit(viewRoot);
            }
        }

    }

    /**
     * Holder class initialised by the JVM on first access, which makes the singleton creation
     * thread-safe without locking.
     */
    private static class SingletonHolder {
        private final static AESAssistAutoLog INSTANCE = new AESAssistAutoLog();
    }
}
