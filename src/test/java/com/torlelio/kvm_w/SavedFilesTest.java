/*
 * Tests the saved-files flow from MainActivity's folder button. With no tables it only toasts.
 * With a saved recording and a saved waveform it lists both with formatted names, opens each in
 * FileViewActivity and checks the charted values. It also checks which ways of leaving the list
 * end the device connection.
 */
package com.torlelio.kvm_w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.torlelio.kvm_w.activities.FileViewActivity;
import com.torlelio.kvm_w.activities.MainActivity;
import com.torlelio.kvm_w.activities.SavedFilesActivity;
import com.torlelio.kvm_w.db.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class SavedFilesTest extends MeterTestBase {

    @Test
    public void emptyFolderSaysSo() {
        launch("HomeWifi");
        click(R.id.btn_folder);
        assertEquals(main.getString(R.string.empty_folder_alert), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Opens the list's row in FileViewActivity and returns the y values of its first series. */
    private float[] open(ActivityController<SavedFilesActivity> files, ListView list, int row) throws Exception {
        // Resumed before the tap because SavedFilesActivity clears its leave flag in onResume. The
        // tap sets the flag, so the pause that follows sends no DISCONNECT.
        files.resume();
        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(files.get()).getNextStartedActivity();
        files.pause();
        // Built from the intent the tap started. The chart may fill after setup, hence the wait
        // for a series.
        FileViewActivity file = Robolectric.buildActivity(FileViewActivity.class, intent).setup().get();
        LineData data = ((LineChart) file.findViewById(R.id.chart)).getData();
        assertTrue(until(() -> data.getDataSetCount() > 0));
        float[] values = new float[data.getDataSetByIndex(0).getEntryCount()];
        for (int i = 0; i < values.length; i++) values[i] = data.getDataSetByIndex(0).getEntryForIndex(i).getY();
        return values;
    }

    @Test
    public void listsSavedRecordingAndWaveformAndOpensEach() throws Exception {
        launch("HomeWifi");
        DatabaseHelper db = new DatabaseHelper(main);
        // Two rows go into the recording rows, and saveUserTable stores them under the given name.
        // The waveform table is written directly from its samples.
        db.insertInTempUserTable(2.5, 0.4, 2.0, 3.4, -2.6, 1L);
        db.insertInTempUserTable(2.75, 0.4, 2.1, 3.5, -2.7, 2L);
        db.saveUserTable("A2026B12B17C10D30D00");
        db.createWaveformTable("A2026B12B17C10D31D05", new ArrayList<>(Arrays.asList(0.5f, -1.5f, 2.5f)));
        click(R.id.btn_folder);
        Intent folder = shadowOf(main).getNextStartedActivity();
        controller.pause().stop();
        ActivityController<SavedFilesActivity> files = Robolectric.buildActivity(SavedFilesActivity.class, folder).setup();
        // SavedFilesActivity sets a bare ListView as its content, so the list is the content
        // frame's only child.
        ListView list = (ListView) ((ViewGroup) files.get().findViewById(android.R.id.content)).getChildAt(0);
        // Both tables are listed in this order, and ListDataAdapter shows each name as the
        // formatted timestamp asserted here.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2026-12-17 10:30:00", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.textView)).getText().toString());
        assertEquals("2026-12-17 10:31:05", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.textView)).getText().toString());

        // The recording's first series is its RMS column, 2.5 and 2.75. The waveform's first
        // series is its three samples.
        assertTrue(Arrays.equals(new float[]{2.5f, 2.75f}, open(files, list, 0)));
        assertTrue(Arrays.equals(new float[]{0.5f, -1.5f, 2.5f}, open(files, list, 1)));
        // Opening a file kept the connection; leaving the list with Home does not.
        assertFalse(MainActivity.isBackFromAnotherActivity);
        // A visit with no tap: onResume clears the flag, so onPause broadcasts DISCONNECT. After
        // 100 ms of processing, MainActivity's static flag reads true.
        files.resume().pause();
        StartApp.runFor(100);
        assertTrue(MainActivity.isBackFromAnotherActivity);
        // Main has only been stopped, so destroying it here and nulling controller keeps stopMeter
        // from pausing it again.
        controller.destroy();
        controller = null;
    }
}
