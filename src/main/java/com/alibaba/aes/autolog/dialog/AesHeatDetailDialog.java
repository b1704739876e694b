/*
 * Builds and shows a cancellable detail dialog for a heat-map module: a title, a count and a
 * content text, plus an optional list of child items. Callers get a Dialog from build, chain the
 * setters to fill the views, then call confirm to show it. The three-argument setModuleAlChild
 * also makes taps on the main row and on each child row open AutoLogHeatDetailActivity, passing a
 * detail URL built from that bean's pid, pageId, autolog_xpath_st and dataRange fields.
 */
package com.alibaba.aes.autolog.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aes.R;
import com.alibaba.aes.autolog.activity.AutoLogHeatDetailActivity;
import com.alibaba.aes.autolog.adpater.AesHeatChildAdapter;
import com.alibaba.aes.autolog.bean.AesHeatBean;
import com.alibaba.aes.autolog.util.AESUtil;

import java.util.List;

public class AesHeatDetailDialog {
    /**
     * Static entry point; each call inflates a new dialog, so the views looked up in the
     * constructor belong to that one instance only.
     */
    public static Dialog build(Context context) {
        return new AesHeatDetailDialog.Dialog(context);
    }

    public static class Dialog {
        private Context context;
        /**
         * The platform dialog that actually hosts mRoot; this wrapper class is not itself a
         * Dialog, so showing goes through confirm.
         */
        private android.app.Dialog mDialog;
        private View mRoot;
        private LinearLayout llModuleMain;
        private TextView tvModuleTitle;
        private TextView tvModuleCount;
        private TextView tvModuleContent;
        private LinearLayout llModuleChild;
        private TextView tvModuleChildTitle;
        private ListView lvALlModule;
        /**
         * Stays null until a setModuleAlChild overload receives a non-empty list.
         */
        private AesHeatChildAdapter aesHeatChildAdapter;

        public Dialog(Context context) {
            this.context = context;
            // Themed with AesDialog; the layout is inflated with a null parent and then attached
            // to the dialog by setContentView on the next line.
            this.mDialog = new android.app.Dialog(context, R.style.AesDialog);
            this.mRoot = View.inflate(context, R.layout.aes_dialog_heat_detail, null);
            this.mDialog.setContentView(this.mRoot);
            // Both the back key and a tap outside the dialog close it.
            this.mDialog.setCancelable(true);
            this.mDialog.setCanceledOnTouchOutside(true);
            // Tags the window's decor view with the creating context's hash code under the
            // aes_tag_view_float_name key.
            this.mDialog.getWindow().getDecorView().setTag(R.id.aes_tag_view_float_name, context.hashCode());
            llModuleMain = (LinearLayout) mRoot.findViewById(R.id.aes_ll_module_main);
            tvModuleTitle = (TextView) mRoot.findViewById(R.id.aes_tv_module_title);
            tvModuleCount = (TextView) mRoot.findViewById(R.id.aes_tv_module_count);
            tvModuleContent = (TextView) mRoot.findViewById(R.id.aes_tv_module_content);
            llModuleChild = (LinearLayout) mRoot.findViewById(R.id.aes_ll_module_child);
            tvModuleChildTitle = (TextView) mRoot.findViewById(R.id.aes_tv_module_child_title);
            lvALlModule = (ListView) mRoot.findViewById(R.id.lv_content);
        }

        /**
         * Only shows the dialog; its content comes from the setters chained before this call.
         */
        public void confirm() {
            mDialog.show();
        }

        /**
         * Shows the child section and lists the beans, but sets no child title and no click
         * handling; an empty list leaves the section's visibility and the list's adapter as they
         * were.
         */
        public AesHeatDetailDialog.Dialog setModuleAlChild(List<AesHeatBean> list) {
            if (list.size() > 0) {
                llModuleChild.setVisibility(View.VISIBLE);
                aesHeatChildAdapter = new AesHeatChildAdapter(context, R.layout.aes_item_params, list);
                lvALlModule.setAdapter(aesHeatChildAdapter);
            }
            return this;
        }

        /**
         * 设置模块内容
         */
        public AesHeatDetailDialog.Dialog setModuleContent(String strContent) {
            tvModuleContent.setText(strContent);
            return this;
        }

        /**
         * 设置模块采集数量
         */
        public AesHeatDetailDialog.Dialog setModuleCount(String strCount) {
            tvModuleCount.setText(strCount);
            return this;
        }

        /**
         * 设置模块标题
         */
        public AesHeatDetailDialog.Dialog setModuleTitle(String strTitle) {
            tvModuleTitle.setText(strTitle);
            return this;
        }

        /**
         * 设置模块子级
         */
        public AesHeatDetailDialog.Dialog setModuleAlChild(String title, List<AesHeatBean> list, final AesHeatBean currentBean) {
            // A tap on the main row opens the detail page for currentBean itself; this listener is
            // set even when list is empty.
            llModuleMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The four values fill the four %s slots in order: pid, then page_id, then
                    // autolog_xpath_st, then dataRange.
                    String heatDetailUrl = AESUtil.buildAEMHeatDetailUrl(
                            "pid=%s&page_id=%s&autolog_xpath_st=%s&dataRange=%s",
                            currentBean.pid,
                            currentBean.pageId,
                            currentBean.autolog_xpath_st,
                            currentBean.dataRange);
                    Intent intent = new Intent(context, AutoLogHeatDetailActivity.class);
                    // The built URL travels to the activity under the extra key url.
                    intent.putExtra("url", heatDetailUrl);
                    context.startActivity(intent);
                }
            });
            if (list.size() > 0) {
                llModuleChild.setVisibility(View.VISIBLE);
                tvModuleChildTitle.setText(title);
                aesHeatChildAdapter = new AesHeatChildAdapter(context, R.layout.aes_item_params, list);
                // Hands the adapter the list together with currentBean as its click data.
                aesHeatChildAdapter.setClickData(list, currentBean);
                lvALlModule.setAdapter(aesHeatChildAdapter);
                lvALlModule.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped child bean, not currentBean, supplies the URL fields here, so
                        // each row opens its own detail page.
                        AesHeatBean heatBean = (AesHeatBean) parent.getItemAtPosition(position);
                        String heatDetailUrl = AESUtil.buildAEMHeatDetailUrl(
                                "pid=%s&page_id=%s&autolog_xpath_st=%s&dataRange=%s",
                                heatBean.pid,
                                heatBean.pageId,
                                heatBean.autolog_xpath_st,
                                heatBean.dataRange);
                        Intent intent = new Intent(context, AutoLogHeatDetailActivity.class);
                        intent.putExtra("url", heatDetailUrl);
                        context.startActivity(intent);
                    }
                });
            }
            return this;
        }
    }
}
