package com.torlelio.kvm_w.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Chart helpers shared by the live, waveform and saved-file charts. The series colours match the
 * RMS, DC and ABS AVG toggles of the main screen.
 */
public class GraphUtils {

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static LineDataSet createRMSSet() {
        return createSet("RMS", Color.parseColor("#FFC107"));
    }

    public static LineDataSet createDCSet() {
        return createSet("DC", Color.parseColor("#03A9F4"));
    }

    public static LineDataSet createABSAvgSet() {
        return createSet("ABS AVG", Color.parseColor("#8BC34A"));
    }

    public static LineDataSet createWaveFormSet() {
        return createSet("Waveform", Color.parseColor("#FF5722"));
    }

    private static LineDataSet createSet(String label, int color) {
        LineDataSet set = new LineDataSet(null, label);
        set.setColor(color);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        return set;
    }

    public static void setMax(float value, YAxis axis) {
        axis.setAxisMaximum(value);
    }

    public static void setMin(float value, YAxis axis) {
        axis.setAxisMinimum(value);
    }

    public static void setLinesetVisibility(ILineDataSet set, boolean isVisible) {
        set.setVisible(isVisible);
    }

    /**
     * Cuts the text into pieces of the given width (the last may be shorter) and parses each as a
     * number; a piece that is not a number throws NumberFormatException.
     */
    public static Float[] splitStringEvery(String s, int interval) {
        Float[] result = new Float[(s.length() + interval - 1) / interval];
        for (int i = 0; i < result.length; i++) {
            result[i] = Float.parseFloat(s.substring(i * interval, Math.min(s.length(), (i + 1) * interval)));
        }
        return result;
    }
}
