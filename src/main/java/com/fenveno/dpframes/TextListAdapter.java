/*
 * Supplies fixed-size, centered, single-line text cells from a String array, one cell per label.
 */
package com.fenveno.dpframes;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows each label as a white-on-black TextView; each instance keeps its own labels.
 */
public class TextListAdapter extends BaseAdapter {
    public String[] labels;
    Context context;
    /**
     * Holds only the TextView from the latest getView call, and is replaced on every call.
     */
    public TextView textView;

    public TextListAdapter(Context context, String[] labels) {
        this.context = context;
        this.labels = labels;
    }

    /**
     * getItem returns null and getItemId returns 0 for every position, so callers can only
     * identify an item by its position in labels.
     */
    @Override
    public final Object getItem(int i) {
        return null;
    }

    @Override
    public final long getItemId(int i) {
        return 0;
    }

    @Override
    public final int getCount() {
        return labels.length;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        // A new TextView is created on every call; convertView is not reused.
        this.textView = new TextView(this.context);
        this.textView.setText(labels[i]);
        this.textView.setPadding(6, 6, 6, 6);
        this.textView.setTextColor(Color.WHITE);
        this.textView.setBackgroundColor(Color.BLACK);
        this.textView.setGravity(Gravity.CENTER);
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        this.textView.setSingleLine();
        // setWidth and setHeight take pixels, so each cell is 250 by 150 pixels at any screen
        // density. The 20 sp text size does scale.
        this.textView.setWidth(250);
        this.textView.setHeight(150);
        return this.textView;
    }
}
