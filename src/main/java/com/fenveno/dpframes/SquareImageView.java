/*
 * Image view that measures itself as a square half as wide as the display, reading the display
 * width from the hosting activity on every measure pass.
 */
package com.fenveno.dpframes;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    /**
     * Kept between measure passes and left at 0 until a read succeeds, so a later failed read
     * reuses the last width.
     */
    int screenWidth;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Set a square layout.
        try {
            // Casting the context to Activity throws when the view is hosted elsewhere; that is
            // caught, and the fallback below applies.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displaymetrics);
            // Example: a 1080 px wide display measures the view at 540 by 540.
            screenWidth = displaymetrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (screenWidth > 0) {
            setMeasuredDimension(screenWidth / 2, screenWidth / 2);
        } else {
            // Without a width it keeps the normal measured width and halves the measured height,
            // so the result is not square.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() / 2);
        }
    }
}
