/*
 * Modal prompt asking the user to grant overlay permission, with cancel and confirm buttons and a
 * "don't ask again" checkbox. The checkbox state is kept in a field and read only on cancel, where
 * it sets the no-asking flag on the DialogStatusObservable singleton before the callback gets 0.
 * Confirm reports 1. Both buttons then dismiss the dialog.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.aes.R;
import com.alibaba.aes.autolog.callback.CommonCallback;

public class OtherSwitchDialog extends Dialog {
    private static final String TAG = "OtherSwitchDialog";

    private TextView tvCancel, tvConfirm;
    private CheckBox cbNoAsking;
    /**
     * Ticking the box and then pressing confirm leaves the no-asking flag unchanged.
     */
    private boolean isNoAskingChecked;
    private CommonCallback mCommonCallBack;


    /**
     * The title feature is requested before setContentView, because Android rejects window feature
     * requests made after content is set.
     */
    private OtherSwitchDialog(Context context, int themeResId) {
        super(context, themeResId);
        View view = View.inflate(context, R.layout.aes_dialog_heat_hint, null);
        initView(view);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(view);
    }

    /**
     * 设置监听
     */
    private void initListener() {
        //选中不再询问的回调
        cbNoAsking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isNoAskingChecked = isChecked;
            }
        });
        //取消按钮点击
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNoAskingChecked) {
                    //选中不再询问之后保存状态
                    DialogStatusObservable.getInstance().setNoAsking(true);
                }
                // The callback is optional; without one the button only dismisses.
                if (mCommonCallBack != null) {
                    mCommonCallBack.callBack(0);
                }
                dismiss();
            }
        });
        //确定按钮回调接口
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCommonCallBack != null) {
                    mCommonCallBack.callBack(1);
                }
                dismiss();
            }
        });
    }

    private void initView(View view) {
        tvCancel = (TextView) view.findViewById(R.id.aes_tv_cancel);
        tvConfirm = (TextView) view.findViewById(R.id.aes_tv_confirm);
        cbNoAsking = (CheckBox) view.findViewById(R.id.aes_cb_no_asking);
    }


    /**
     * Centres the dialog and sets its width to the full display width.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);
        Display d = getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = getWindow().getAttributes();  // 获取对话框当前的参数值

        p.width = (int) (d.getWidth()); // 宽度设置为屏幕的width
        getWindow().setAttributes(p);
    }

    /**
     * 点击取消或者确定之后的回调接口
     *
     * @param commonCallBack
     */
    public void setCallBack(CommonCallback commonCallBack) {
        this.mCommonCallBack = commonCallBack;
    }

    /**
     * The views are bound in the private constructor first, because initListener dereferences
     * them.
     */
    public OtherSwitchDialog(Context context) {
        this(context, R.style.AesDialog);
        initListener();
    }

}
