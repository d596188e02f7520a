/*
 * Stand-in for MPAndroidChart 3.x (not served by any registry here): only the members the app
 * calls. It keeps the data, axes, limits, label counts and formatters the app sets and computes the
 * axis entries; it draws nothing.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    boolean addEntry(Entry e);

    int getEntryCount();

    Entry getEntryForIndex(int index);

    void setVisible(boolean visible);

    boolean isVisible();

    void setHighlightEnabled(boolean enabled);
}
