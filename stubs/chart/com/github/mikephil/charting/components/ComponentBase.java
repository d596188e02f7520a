/*
 * Stand-in for MPAndroidChart 3.x (not served by any registry here): only the members the app
 * calls. It keeps the data, axes, limits, label counts and formatters the app sets and computes the
 * axis entries; LineChart draws the data sets' lines, the axes' labels and the left axis's limit
 * lines, and nothing more.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private boolean mEnabled = true;
    private int mTextColor = Color.BLACK;
    private float mTextSize = 10f;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    /**
     * The size is in dp, kept within 6 to 24.
     */
    public void setTextSize(float size) {
        mTextSize = Math.max(6f, Math.min(24f, size));
    }

    public float getTextSize() {
        return mTextSize;
    }
}
