/*
 * Backs a single-choice list of strings. A parallel list of Boolean flags marks which row is
 * selected, and getView shows the selected row with a visible check icon and the aes_mui_c2 text
 * color. setClickData builds the flags from the current value, and updateClickData moves the
 * selection when a row is tapped. Both keep the chosen index in a field read by getClickPosition.
 * setClickData must run before updateClickData, because updateClickData reads the flag list
 * without a null check.
 */
package com.alibaba.aes.autolog.adpater;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.aes.AES;
import com.alibaba.aes.R;

import java.util.ArrayList;
import java.util.List;

public class AesConditionAdapter extends ArrayAdapter<String> {

    /**
     * Index of the selected row. It starts at 0, and getView's parameter of the same name shadows
     * it.
     */
    private int position;

    /**
     * Holds one flag per item, in item order. Null until setClickData runs, and then getView draws
     * every row as unselected.
     */
    private List<Boolean> isClicks;

    public AesConditionAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    public int getClickPosition() {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a new row on every call and ignores convertView, so rows are never recycled.
        View mainView = LayoutInflater.from(super.getContext()).inflate(R.layout.aes_item_params, null);

        TextView tvContent = mainView.findViewById(R.id.tv_content);
        ImageView ivSelect = mainView.findViewById(R.id.iv_select);

        String name = super.getItem(position);
        // Concatenating with "" turns a null item into the text "null" instead of failing.
        tvContent.setText(name + "");

        if (isClicks != null) {
            if (isClicks.get(position)) {
                ivSelect.setVisibility(View.VISIBLE);
                tvContent.setTextColor(ContextCompat.getColor(AES.getApplication(), R.color.aes_mui_c2));
            } else {
                ivSelect.setVisibility(View.INVISIBLE);
                tvContent.setTextColor(ContextCompat.getColor(AES.getApplication(), R.color.aes_mui_c3));
            }
        } else {
            ivSelect.setVisibility(View.INVISIBLE);
            tvContent.setTextColor(ContextCompat.getColor(AES.getApplication(), R.color.aes_mui_c3));
        }
        return mainView;
    }


    public void setClickData(List<String> data, String currentContent) {
        if (data != null) {
            isClicks = new ArrayList<>();
            // With no current value, the first row is selected by default.
            if (TextUtils.isEmpty(currentContent)) {
                for (int i = 0; i < data.size(); i++) {
                    isClicks.add(i, false);
                }
                isClicks.set(0, true);
                position = 0;
            } else {
                // Matching ignores case. When no row matches, every flag is false and position
                // keeps its earlier value. When several rows match, all of them are flagged and
                // position ends at the last match.
                for (int i = 0; i < data.size(); i++) {
                    String value = data.get(i);
                    if (currentContent.equalsIgnoreCase(value)) {
                        isClicks.add(i, true);
                        position = i;
                    } else {
                        isClicks.add(i, false);
                    }
                }
            }
        }
    }



    public void updateClickData(int position) {
        // Tapping the row that is already selected changes nothing.
        if (isClicks.get(position)) {
            return;
        } else {
            for (int i = 0; i < isClicks.size(); i++) {
                isClicks.set(i, false);
            }
        }
        // Every flag was just cleared, so negating the flag always sets it to true. For example,
        // flags [true,false,false] with a tap on index 2 become [false,false,true], and position
        // becomes 2.
        isClicks.set(position, !isClicks.get(position));
        this.position = position;
    }
}
