/*
 * Stand-in for MPAndroidChart 3.x (not served by any registry here): only the members the app
 * calls. It keeps the data, axes, limits, label counts and formatters the app sets and computes the
 * axis entries; LineChart draws the data sets' lines, the axes' labels and the left axis's limit
 * lines, and nothing more.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {

    /**
     * The label positions, computed by calculate from the axis range and the label count.
     */
    public float[] mEntries = new float[]{};

    private float mAxisMinimum = 0f;
    private float mAxisMaximum = 0f;
    private boolean mCustomAxisMin = false;
    private boolean mCustomAxisMax = false;
    private int mLabelCount = 6;
    private ValueFormatter mAxisValueFormatter;
    private final List<LimitLine> mLimitLines = new ArrayList<>();

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public void resetAxisMinimum() {
        mCustomAxisMin = false;
    }

    public void resetAxisMaximum() {
        mCustomAxisMax = false;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /**
     * The labels are spread evenly from the minimum to the maximum, forced or not.
     */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mAxisValueFormatter;
    }

    public void addLimitLine(LimitLine limitLine) {
        mLimitLines.add(limitLine);
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    /**
     * Takes the data's range where no limit is set, then places mLabelCount entries evenly over
     * the axis.
     */
    public void calculate(float dataMin, float dataMax) {
        if (!mCustomAxisMin) mAxisMinimum = dataMin;
        if (!mCustomAxisMax) mAxisMaximum = dataMax;
        mEntries = new float[mLabelCount];
        float step = mLabelCount > 1 ? (mAxisMaximum - mAxisMinimum) / (mLabelCount - 1) : 0f;
        for (int i = 0; i < mLabelCount; i++) {
            mEntries[i] = mAxisMinimum + step * i;
        }
    }

    // Grid, granularity and axis line: not drawn, so they are not kept.
    public void setDrawGridLines(boolean enabled) {
    }

    public void setGranularity(float granularity) {
    }

    public void setGranularityEnabled(boolean enabled) {
    }

    public void setAxisLineWidth(float width) {
    }

    public void setAxisLineColor(int color) {
    }
}
