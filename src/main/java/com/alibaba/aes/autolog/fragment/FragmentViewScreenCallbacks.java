/*
 * Tracks which fragments are currently on screen, and labels each fragment's views with the
 * fragment's class name. A set of page fragments is driven by lifecycle callbacks. onResume,
 * setUserVisibleHint(true) and onHiddenChanged(false) add a fragment that passes isFragmentValid.
 * onPause, setUserVisibleHint(false) and onHiddenChanged(true) remove it. onViewCreated tags the
 * fragment's view tree, clears that tag on the window's root view, and caches the fragment in
 * FragmentCacheUtil under its class name. Most callbacks catch and print exceptions, so a failure
 * here does not break the host fragment's lifecycle.
 */
package com.alibaba.aes.autolog.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.alibaba.aes.R;
import com.alibaba.aes.autolog.AESFragmentLifecycleCallbacks;
import com.alibaba.aes.autolog.util.AESFragmentUtils;
import com.alibaba.aes.autolog.util.AESUtil;
import com.alibaba.aes.autolog.util.FragmentCacheUtil;
import com.alibaba.aes.autolog.util.WeakSet;
import com.alibaba.aes.log.AESLog;

import java.util.Set;

public class FragmentViewScreenCallbacks implements AESFragmentLifecycleCallbacks {

    private static final String TAG = "FragmentViewScreenCallbacks";

    /**
     * Fragments currently counted as on screen; isFragmentValid refuses any fragment already in
     * here, so each one is added at most once until it is removed.
     */
    private final Set<Object> mPageFragments = new WeakSet<>();

    /**
     * The contains check runs before the reflective visibility check, so a fragment already
     * tracked is rejected without any reflection calls.
     */
    private boolean isFragmentValid(Object fragment){
        if (fragment == null) {
            AESLog.d(TAG, "fragment is null,return");
            return false;
        }
        if (mPageFragments.contains(fragment)) {
            AESLog.d(TAG, "pageFragment contains,return");
            return false;
        }
        if (!AESFragmentUtils.isFragmentVisible(fragment)) {
            AESLog.d(TAG, "fragment is not visible,return");
            return false;
        }
        return true;
    }

    @Override
    public void onHiddenChanged(Object fragment, boolean hidden) {
        try {
            if (fragment == null) {
                AESLog.d(TAG, "fragment is null,return");
                return;
            }

            // Removing on hide lets a later show pass isFragmentValid and be added again.
            if (hidden) {
                mPageFragments.remove(fragment);
                AESLog.d(TAG, "fragment hidden is true,return");
                return;
            }

            if (isFragmentValid(fragment)) {
                mPageFragments.add(fragment);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause(Object fragment) {
        // Only removes; the fragment is re-added by the next onResume if it is still visible then.
        if (fragment != null) {
            mPageFragments.remove(fragment);
        }
    }

    @Override
    public void onResume(Object fragment) {
        try {
            if(isFragmentValid(fragment)){
                mPageFragments.add(fragment);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(Object fragment, View view, Bundle bundle) {

        try {
            // The class name serves as both the view tag and the cache key, so two instances of
            // one fragment class share the same name. A null fragment or view throws here and is
            // caught below.
            String fragmentName = fragment.getClass().getName();

            view.setTag(R.id.aes_tag_view_fragment_name, fragmentName);

            // The root view was tagged just above; only a ViewGroup has children to walk.
            if (view instanceof ViewGroup) {
                traverseView(fragmentName, (ViewGroup) view);
            }

            Activity activity = AESUtil.getActivityFromContext(view.getContext(),view);
            if(activity != null){
                Window window = activity.getWindow();
                if(window != null){
                    View rootView = window.getDecorView().getRootView();
                    // The window's root view gets an empty tag, so it carries no fragment name.
                    rootView.setTag(R.id.aes_tag_view_fragment_name,"");
                }
            }

            FragmentCacheUtil.setFragmentToCache(fragmentName,fragment);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        try {
            if (fragment == null) {
                AESLog.d(TAG, "object is null");
                return;
            }

            // 不可见时说明 Fragment 已离开，需要从 mPageFragments 移除
            if (!isVisibleToUser) {
                mPageFragments.remove(fragment);
                AESLog.d(TAG, "fragment isVisibleToUser is false,return");
                return;
            }

            if(isFragmentValid(fragment)){
                mPageFragments.add(fragment);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * No work is done at this lifecycle step, or at onStart and onStop below.
     */
    @Override
    public void onCreate(Object fragment) {

    }

    @Override
    public void onStart(Object fragment) {

    }

    @Override
    public void onStop(Object fragment) {

    }

    /**
     * Tags every child with the name and recurses into nested ViewGroups, but not into ListView,
     * GridView, Spinner or RadioGroup. Those containers are tagged themselves, but their children
     * are not. Example: for a LinearLayout holding a ListView, both get the tag and the list rows
     * do not. An empty name or a null group returns at once.
     */
    private static void traverseView(String fragmentName,ViewGroup vg) {
        try {
            if (TextUtils.isEmpty(fragmentName) || vg == null) {
                return;
            }
            for (int i = 0, count = vg.getChildCount(); i < count; i++) {
                View child = vg.getChildAt(i);
                child.setTag(R.id.aes_tag_view_fragment_name, fragmentName);
                if ((child instanceof ViewGroup) && !(child instanceof ListView) && !(child instanceof GridView) && !(child instanceof Spinner) && !(child instanceof RadioGroup)) {
                    traverseView(fragmentName, (ViewGroup) child);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
