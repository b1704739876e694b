/*
 * Lists heat-map entries, each row showing a bean's content and its count. Rows that match a
 * chosen "current" bean get a gray background, and all other rows stay transparent. setClickData
 * computes one highlight flag per item, and getView reads those flags when it draws each row.
 */
package com.alibaba.aes.autolog.adpater;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.aes.R;
import com.alibaba.aes.autolog.bean.AesHeatBean;

import java.util.ArrayList;
import java.util.List;

public class AesHeatChildAdapter extends ArrayAdapter<AesHeatBean> {


    /**
     * Holds one highlight flag per item, in item order. Null until setClickData runs, and then no
     * row is highlighted.
     */
    private List<Boolean> isClicks;

    public AesHeatChildAdapter(Context context, int textViewResourceId, List<AesHeatBean> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row view every time and does not reuse convertView.
        View mainView = LayoutInflater.from(super.getContext()).inflate(R.layout.aes_item_heat_child, null);
        LinearLayout llContent = mainView.findViewById(R.id.aes_ll_heat_child_main);
        TextView tvContent = mainView.findViewById(R.id.tv_content);
        TextView tvCount = mainView.findViewById(R.id.tv_count);
        AesHeatBean aesHeatBean = super.getItem(position);
        // String concatenation shows null content or count as "null" instead of throwing.
        tvContent.setText(aesHeatBean.content + "");
        tvCount.setText(aesHeatBean.count + "");
        if (isClicks != null) {
            if (isClicks.get(position)) {
                llContent.setBackgroundColor(Color.parseColor("#5a5a5a"));
            } else {
                // An ARGB value with zero alpha, so these rows are fully transparent.
                llContent.setBackgroundColor(Color.parseColor("#00000000"));
            }
        } else {
            llContent.setBackgroundColor(Color.parseColor("#00000000"));
        }
        return mainView;
    }


    /**
     * Expects currentAesHeatBean to be non-null. Nothing is stored when data is null, so the
     * earlier flags stay in use.
     */
    public void setClickData(List<AesHeatBean> data, AesHeatBean currentAesHeatBean) {
        if (data != null) {
            isClicks = new ArrayList<>();
            // When the current bean has a viewId, rows are matched by exact viewId. Otherwise they
            // are matched by content, ignoring case. Every matching row is highlighted, so more
            // than one row can be gray.
            if (currentAesHeatBean.viewId != null) {
                for (int i = 0; i < data.size(); i++) {
                    if (currentAesHeatBean.viewId.equals(data.get(i).viewId)) {
                        isClicks.add(i, true);
                    } else {
                        isClicks.add(i, false);
                    }
                }
            } else {
                for (int i = 0; i < data.size(); i++) {
                    if (currentAesHeatBean.content.equalsIgnoreCase(data.get(i).content)) {
                        isClicks.add(i, true);
                    } else {
                        isClicks.add(i, false);
                    }
                }
            }
        }
    }
}
