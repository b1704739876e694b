/*
 * Presents a bottom-anchored, full-width dialog listing fixed choices for one setting, chosen by
 * mode: data indicator (1), data handling (2) or time range (3). The public constructor builds the
 * views, fills the list from the matching string array with param handed to the adapter, and wires
 * the listeners. Picking a row reports mode and the row's text to the AutoLogParamsCallback and
 * closes the dialog; the back button reports 0 with null.
 */
package com.alibaba.aes.autolog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aes.AES;
import com.alibaba.aes.R;
import com.alibaba.aes.autolog.adpater.AesConditionAdapter;
import com.alibaba.aes.autolog.callback.AutoLogParamsCallback;

import java.util.Arrays;
import java.util.List;

public class AutoLogSettingsDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = AutoLogSettingsDialog.class.getSimpleName();
    private Context mContext;
    private TextView tvBack;
    private TextView tvTitle;
    private ListView lvContent;
    private AutoLogParamsCallback mCommonCallBack;
    private String strTitle;
    /**
     * Passed to the adapter's setClickData together with the list.
     */
    private String param;

    /**
     * Selects which label array fills the list, and is sent back unchanged as the first callback
     * argument when a row is picked.
     */
    private int mode;
    private String[] dataIndicatorsString = {"PV", "UV"};
    private String[] dataHandleString = {"数值", "百分比"};
    private String[] timeSelectString = {"今天", "昨天", "本周", "上周", "本月", "上月", "近7天", "近14天", "近30天", "近90天",
            "近7天(不包含今天)", "近14天(不包含今天)", "近30天(不包含今天)", "近90天(不包含今天)"};

    private List<String> listDate;
    private AesConditionAdapter aesConditionAdapter;

    /**
     * Private, so it is reached only through the public constructor, which sets mode and param
     * right after the views exist.
     */
    private AutoLogSettingsDialog(Context context, int theme) {
        super(context, theme);
        View root = View.inflate(context, R.layout.aes_dialog_select_settings, null);
        initView(root);
        // Must come before setContentView, since the platform rejects window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(root);
    }

    private void initData() {
        // mode 1: data indicators, 2: data handling, 3: time range
        switch (mode) {
            // Any other mode matches no case, leaving strTitle and listDate at their previous
            // values, which are null on this first and only call.
            case 1:
                strTitle = AES.getApplication().getString(R.string.aes_data_indicators);
                // Arrays.asList wraps the array as a fixed-size list, so the adapter's list cannot
                // grow or shrink.
                listDate = Arrays.asList(dataIndicatorsString);
                break;
            case 2:
                strTitle = AES.getApplication().getString(R.string.aes_data_handle);
                listDate = Arrays.asList(dataHandleString);
                break;
            case 3:
                strTitle = AES.getApplication().getString(R.string.aes_time_select);
                listDate = Arrays.asList(timeSelectString);
                break;
        }
        tvTitle.setText(strTitle);
        aesConditionAdapter = new AesConditionAdapter(mContext, R.layout.aes_item_params, listDate);
        aesConditionAdapter.setClickData(listDate, param);
        lvContent.setAdapter(aesConditionAdapter);
        // Posted so the scroll runs after the list is attached and laid out; scrolling right away
        // could find no children yet.
        lvContent.post(new Runnable() {
            @Override
            public void run() {
                lvContent.smoothScrollToPosition(aesConditionAdapter.getClickPosition());
            }
        });
    }

    private void initListener() {
        tvBack.setOnClickListener(this);
        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the marker to the tapped row and redraws before the callback runs.
                // Example: in mode 1, tapping position 1 sends (1, "UV").
                aesConditionAdapter.updateClickData(position);
                aesConditionAdapter.notifyDataSetChanged();
                String item = parent.getItemAtPosition(position).toString();
                // setCallBack must have been called before the user taps, since mCommonCallBack is
                // used here without a null check.
                mCommonCallBack.callBack(mode, item);
                dismiss();
            }
        });
    }

    private void initView(View root) {
        tvBack = (TextView) root.findViewById(R.id.tv_back);
        tvTitle = (TextView) root.findViewById(R.id.tv_title);
        lvContent = (ListView) root.findViewById(R.id.lv_content);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            // Reports 0 and null instead of a mode and a choice, so the callback can tell a back
            // press from a pick, whose modes run from 1 to 3.
            mCommonCallBack.callBack(0, null);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window mDialogWindow = getWindow();
        // Anchors the dialog at the bottom; the lines below stretch it to the full display width.
        // This runs in onCreate, once the window exists and before the dialog is first shown.
        mDialogWindow.setGravity(Gravity.BOTTOM);
        Display d = mDialogWindow.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = mDialogWindow.getAttributes();
        p.width = d.getWidth(); //宽度
        mDialogWindow.setAttributes(p);     //设置生效
    }

    public void setCallBack(AutoLogParamsCallback mCommonCallBack) {
        this.mCommonCallBack = mCommonCallBack;
    }

    public AutoLogSettingsDialog(Context context, int mode, String param) {
        this(context, R.style.AesDialog);
        this.mContext = context;
        this.mode = mode;
        this.param = param;
        // initData needs the views from initView and the mode and param set just above, so this
        // call must stay after them; initListener comes after initData, which creates the adapter
        // the item listener uses.
        initData();
        initListener();
    }
}
