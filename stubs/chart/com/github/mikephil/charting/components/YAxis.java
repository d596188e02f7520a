/*
 * Stand-in for MPAndroidChart 3.x (not served by any registry here): only the members the app
 * calls. It keeps the data, axes, limits, label counts and formatters the app sets and computes the
 * axis entries; LineChart draws the data sets' lines, the axes' labels and the left axis's limit
 * lines, and nothing more.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    // Label placement: labels are drawn in one place only, so it is not kept.
    public void setPosition(YAxisLabelPosition position) {
    }
}
