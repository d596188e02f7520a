/*
 * Stand-in for MPAndroidChart 3.x (not served by any registry here): only the members the app
 * calls. It keeps the data, axes, limits, label counts and formatters the app sets and computes the
 * axis entries; it draws nothing.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    // Text style: nothing is drawn, so it is not kept.
    public void setTextColor(int color) {
    }

    public void setTextSize(float size) {
    }
}
