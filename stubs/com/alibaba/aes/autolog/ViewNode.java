// Stand-in for the AES autolog SDK's view node (com.alibaba.aes.autolog.ViewNode; the SDK is not
// served on Maven): a view, held weakly, with its list position, path, text and type.
package com.alibaba.aes.autolog;

import android.view.View;

import java.lang.ref.WeakReference;

public class ViewNode {
    private WeakReference<View> view;
    private String viewPosition;
    private String viewOriginalPath;
    private String viewContent;
    private String viewType;
    private boolean isH5;

    public ViewNode(String viewContent, String viewType) {
        this.viewContent = viewContent;
        this.viewType = viewType;
    }

    public ViewNode(View view, String viewPosition, String viewOriginalPath, String viewContent) {
        this.view = new WeakReference<View>(view);
        this.viewPosition = viewPosition;
        this.viewOriginalPath = viewOriginalPath;
        this.viewContent = viewContent;
    }

    public ViewNode(View view, String viewPosition, String viewOriginalPath, String viewContent,
                    String viewType, boolean isH5) {
        this(view, viewPosition, viewOriginalPath, viewContent);
        this.viewType = viewType;
        this.isH5 = isH5;
    }

    public WeakReference<View> getView() {
        return view;
    }

    public String getViewPosition() {
        return viewPosition;
    }

    public String getViewOriginalPath() {
        return viewOriginalPath;
    }

    public String getViewContent() {
        return viewContent;
    }

    public String getViewType() {
        return viewType;
    }

    public boolean isH5() {
        return isH5;
    }
}
