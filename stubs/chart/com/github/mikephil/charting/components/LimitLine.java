/*
 * Stand-in for MPAndroidChart 3.x (not served by any registry here): only the members the app
 * calls. It keeps the data, axes, limits, label counts and formatters the app sets and computes the
 * axis entries; LineChart draws the data sets' lines, the axes' labels and the left axis's limit
 * lines, and nothing more.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine extends ComponentBase {

    private final float mLimit;
    private float mLineWidth = 2f;
    private int mLineColor = Color.RED;

    public LimitLine(float limit, String label) {
        mLimit = limit;
    }

    public float getLimit() {
        return mLimit;
    }

    /**
     * The width is in dp.
     */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }
}
