/*
 * Stand-in for MPAndroidChart 3.x (not served by any registry here): only the members the app
 * calls. It keeps the data, axes, limits, label counts and formatters the app sets and computes the
 * axis entries; it draws nothing.
 */
package com.github.mikephil.charting.components;

public class LimitLine extends ComponentBase {

    private final float mLimit;

    public LimitLine(float limit, String label) {
        mLimit = limit;
    }

    public float getLimit() {
        return mLimit;
    }

    // Line style: nothing is drawn, so it is not kept.
    public void setLineWidth(float width) {
    }

    public void setLineColor(int color) {
    }
}
