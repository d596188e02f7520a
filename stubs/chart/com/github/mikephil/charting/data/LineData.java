/*
 * Stand-in for MPAndroidChart 3.x (not served by any registry here): only the members the app
 * calls. It keeps the data, axes, limits, label counts and formatters the app sets and computes the
 * axis entries; LineChart draws the data sets' lines, the axes' labels and the left axis's limit
 * lines, and nothing more.
 */
package com.github.mikephil.charting.data;

import android.util.Log;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<ILineDataSet> mDataSets = new ArrayList<>();
    private float mXMin, mXMax, mYMin, mYMax;

    public ILineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size()) return null;
        return mDataSets.get(index);
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public void addDataSet(ILineDataSet set) {
        if (set == null) return;
        mDataSets.add(set);
        notifyDataChanged();
    }

    public void addEntry(Entry e, int dataSetIndex) {
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set == null) {
            Log.e("addEntry", "Cannot add Entry because dataSetIndex too high or too low.");
            return;
        }
        set.addEntry(e);
        notifyDataChanged();
    }

    /**
     * Removes every data set.
     */
    public void clearValues() {
        mDataSets.clear();
        notifyDataChanged();
    }

    /**
     * Recomputes the bounds over every entry of every set; with no entries they are all 0.
     */
    public void notifyDataChanged() {
        boolean first = true;
        mXMin = mXMax = mYMin = mYMax = 0f;
        for (ILineDataSet set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                mXMin = first ? e.getX() : Math.min(mXMin, e.getX());
                mXMax = first ? e.getX() : Math.max(mXMax, e.getX());
                mYMin = first ? e.getY() : Math.min(mYMin, e.getY());
                mYMax = first ? e.getY() : Math.max(mYMax, e.getY());
                first = false;
            }
        }
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    public void setHighlightEnabled(boolean enabled) {
        for (ILineDataSet set : mDataSets) set.setHighlightEnabled(enabled);
    }

    // Value text style: values are not drawn, so it is not kept.
    public void setValueTextColor(int color) {
    }
}
