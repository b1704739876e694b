/*
 * Provides a settings screen for three string parameters: data indicators, data handling and time
 * selection. These parameters live in the TrackerPluginAdata singleton. The screen edits local
 * copies through a parameter dialog and writes them back only on confirm; cancel discards them.
 * The heat-map and heat-detail switches work differently: each toggle is applied to
 * AppStateManager at once, and confirm does not touch them. The views are looked up first, then
 * the listeners are attached, then the stored values are loaded into the views.
 */
package com.alibaba.aes.autolog.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.aes.AES;
import com.alibaba.aes.R;
import com.alibaba.aes.autolog.AppStateManager;
import com.alibaba.aes.autolog.callback.AutoLogParamsCallback;
import com.alibaba.aes.autolog.dialog.AutoLogSettingsDialog;
import com.alibaba.aes.autolog.visual.TrackerPluginAdata;

public class AutoLogSettingsActivity extends Activity {

    private TextView tvCancel;
    private TextView tvConfirm;

    private TextView tvDataIndicators;
    private TextView tvDataHandle;
    private TextView tvTimeSelect;
    private Switch switchHeatMap;
    private Switch switchHeatDetail;
    private TextView tvCloseAutoLogShow;

    /**
     * Holds the parameter dialog that is currently open. A non-null value blocks a second dialog
     * until the callback resets it to null.
     */
    private AutoLogSettingsDialog autoLogSettingsDialog;

    /**
     * These three fields are working copies, edited by the dialog callback and persisted only by
     * the confirm button.
     */
    private String dataIndicators;
    private String dataHandle;
    private String timeSelect;
    /**
     * Snapshot of the stored time selection, kept unchanged so that confirm can tell whether the
     * user changed it.
     */
    private String timeSelectOriginal;

    private void initData() {
        dataIndicators = TrackerPluginAdata.getInstance().getDataIndicators();
        dataHandle = TrackerPluginAdata.getInstance().getDataHandle();
        // Both time fields are read from the same getter, so right after loading, the
        // TextUtils.equals check in confirm would be true.
        timeSelectOriginal = TrackerPluginAdata.getInstance().getTimeSelect();
        timeSelect = TrackerPluginAdata.getInstance().getTimeSelect();
        tvDataIndicators.setText(dataIndicators);
        tvDataHandle.setText(dataHandle);
        tvTimeSelect.setText(timeSelect);
        boolean isOpenHeatMap = AES.isHeatMapEnabled();
        switchHeatMap.setChecked(isOpenHeatMap);
        boolean isOpenHeatDetail = AES.isHeatDetailEnabled();
        switchHeatDetail.setChecked(isOpenHeatDetail);
    }

    private void initListener() {
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes all three working copies back, even the ones the user did not change.
                TrackerPluginAdata.getInstance().setDataIndicators(dataIndicators);
                TrackerPluginAdata.getInstance().setDataHandle(dataHandle);
                TrackerPluginAdata.getInstance().setTimeSelect(timeSelect);
                // The argument is true when the time selection still equals the value loaded at
                // start, and false otherwise. For example, if "A" was loaded and "B" was picked,
                // trackData(false) is called; re-picking "A" gives trackData(true).
                TrackerPluginAdata.getInstance().trackData(TextUtils.equals(timeSelectOriginal, timeSelect));
                finish();
            }
        });

        tvDataIndicators.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first argument is the parameter type code. The callback uses it to pick the
                // field: 1 for indicators, 2 for data handling, 3 for time.
                showAutoLogParamsDialog(1, dataIndicators);
            }
        });

        tvDataHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAutoLogParamsDialog(2, dataHandle);
            }
        });

        tvTimeSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAutoLogParamsDialog(3, timeSelect);
            }
        });

        // Unlike the text parameters, switch changes take effect immediately and survive cancel.
        switchHeatMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean bln) {
                if (bln) {
                    AppStateManager.getInstance().openHeatMap();
                } else {
                    AppStateManager.getInstance().closeHeatMap();
                }
            }
        });
        switchHeatDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean bln) {
                if (bln) {
                    AppStateManager.getInstance().openHeatDetail();
                } else {
                    AppStateManager.getInstance().closeHeatDetail();
                }
            }
        });

        tvCloseAutoLogShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls AppStateManager.closeVisualized, then finishes without saving any pending
                // parameter edits.
                AppStateManager.getInstance().closeVisualized();
                finish();
            }
        });
    }

    private void initView() {
        tvCancel = findViewById(R.id.tv_cancel);
        tvConfirm = findViewById(R.id.tv_confirm);

        tvDataIndicators = findViewById(R.id.aes_tv_data_indicators);
        tvDataHandle = findViewById(R.id.aes_tv_data_handle);
        tvTimeSelect = findViewById(R.id.aes_tv_time_select);
        switchHeatMap = findViewById(R.id.aes_heat_map_switch);
        switchHeatDetail = findViewById(R.id.aes_heat_detail_switch);
        tvCloseAutoLogShow = findViewById(R.id.aes_tv_close_visual);
    }

    /**
     * Opens the dialog only when none is tracked, so rapid taps cannot stack dialogs. The content
     * argument is the current value of that parameter, passed so the dialog can start from it.
     */
    private void showAutoLogParamsDialog(int paramsType, String content) {
        if ( autoLogSettingsDialog == null) {
            autoLogSettingsDialog = new AutoLogSettingsDialog(AutoLogSettingsActivity.this, paramsType, content);
            // Back presses and outside touches cannot dismiss the dialog, so it can only close
            // through paths inside AutoLogSettingsDialog.
            autoLogSettingsDialog.setCancelable(false);
            autoLogSettingsDialog.setCanceledOnTouchOutside(false);
            autoLogSettingsDialog.show();
            autoLogSettingsDialog.setCallBack(new AutoLogParamsCallback() {
                @Override
                public void callBack(int type, String content) {
                    // Clearing the field first allows the next tap to open a fresh dialog.
                    autoLogSettingsDialog = null;
                    switch (type) {
                        case 1:
                            // 需要展示的数据指标。
                            dataIndicators = content;
                            tvDataIndicators.setText(content);
                            break;
                        case 2:
                            // 需要记录的数据处理。
                            dataHandle = content;
                            tvDataHandle.setText(content);
                            break;
                        case 3:
                            // 统计时间选择。
                            timeSelect = content;
                            tvTimeSelect.setText(content);
                            break;
                        // Unknown type codes are ignored, but the dialog reference has already
                        // been cleared.
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aes_dialog_aes_settings);
        AES.clearAutoLog(AutoLogSettingsActivity.class);
        AES.clearAutoPV(this);
        AES.clearAutoLeave(this);
        initView();
        initListener();
        initData();
    }
}
