/*
 * Checks DatabaseHelper on a real SQLite database under Robolectric. One table is created from
 * column lists and its extremes are read back as text. It is then renamed and deleted, and the
 * table list is checked after each step.
 */
package com.torlelio.kvm_w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.torlelio.kvm_w.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void renameDeleteAndExtremesOfATable() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.createUserTable("A1", new ArrayList<>(Arrays.asList(1.5, 3.25)), new ArrayList<>(Arrays.asList(0.5, -0.25)),
                new ArrayList<>(Arrays.asList(1.0, 2.0)), new ArrayList<>(Arrays.asList(1L, 2L)));
        // Extremes come back as the text of the stored doubles. The max RMS of 1.5 and 3.25 is
        // "3.25" and the min RMS is "1.5". The min DC of 0.5 and -0.25 is "-0.25".
        assertEquals("3.25", db.getMaxRms("A1"));
        assertEquals("1.5", db.getMinRms("A1"));
        assertEquals("-0.25", db.getMinDc("A1"));
        // No peaks are given, so none are stored.
        Cursor peaks = db.getReadableDatabase().rawQuery("SELECT peak_positive, peak_negative FROM A1", null);
        while (peaks.moveToNext()) assertTrue(peaks.isNull(0) && peaks.isNull(1));
        peaks.close();
        db.renameTable("A1", "A2");
        assertEquals(Collections.singletonList("A2"), db.getTableNameFromDb());
        db.deleteTable("A2");
        assertTrue(db.getTableNameFromDb().isEmpty());
    }
}
