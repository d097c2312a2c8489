package com.fenveno.dpframes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

/**
 * Shows each label as a white-on-black TextView; each instance keeps its own labels.
 */
public class TextListAdapter extends BaseAdapter {
    public String[] labels;
    Context context;
    public TextView textView;

    public TextListAdapter(Context context, String[] labels) {
        this.context = context;
        this.labels = labels;
    }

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
        // -1 is opaque white (0xFFFFFFFF). MEASURED_STATE_MASK is 0xFF000000, opaque black.
        this.textView.setTextColor(-1);
        this.textView.setBackgroundColor(ViewCompat.MEASURED_STATE_MASK);
        // 17 is Gravity.CENTER.
        this.textView.setGravity(17);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP.
        this.textView.setTextSize(2, 20.0f);
        this.textView.setSingleLine();
        // Width and height are in pixels.
        this.textView.setWidth(250);
        this.textView.setHeight(150);
        return this.textView;
    }
}
