/*
 * End-to-end tests of MainActivity against the local meter server that MeterTestBase starts. They
 * cover the Wi-Fi and connection panels, the live readouts and their choices, and the live chart
 * with its recording in the database. They also cover capture, saving, the waveform screen, losing
 * the meter, lifecycle teardown and the ConnectionManager calls. Readouts change asynchronously as
 * messages arrive, so assertions on them poll with until instead of reading once.
 */
package com.torlelio.kvm_w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.torlelio.kvm_w.activities.MainActivity;
import com.torlelio.kvm_w.activities.SettingsActivity;
import com.torlelio.kvm_w.connectivity.TcpClient;
import com.torlelio.kvm_w.db.DatabaseHelper;
import com.torlelio.kvm_w.utils.Helper;
import com.torlelio.kvm_w.utils.TcpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainActivityTest extends MeterTestBase {

    /**
     * Returns the number before the first space of a readout such as "3.412 kV". A "--" readout
     * has no number and throws NumberFormatException, so call this only once the text is known to
     * carry a unit.
     */
    private float value(int id) {
        return Float.parseFloat(text(id).split(" ")[0]);
    }

    /**
     * Compares against the latest toast only, so an earlier match followed by another toast reads
     * false.
     */
    private boolean toasted(int message) {
        return main.getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withWifiOffItsPanelTurnsWifiOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // Sticky, so the state reaches the activity's receiver as soon as it registers during
        // setup, even though the broadcast is sent before the activity exists.
        context.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        assertTrue(until(() -> shown(R.id.ll_not_connected_dialog)));
        assertEquals(main.getString(R.string.turn_on_wifi), text(R.id.txt_title));
        click(R.id.btn_select_wifi);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void connectsAndShowsTheMetersHeaderAndReadouts() throws Exception {
        // The SSID text and the LED drawable both follow meter.led and meter.ssidNumber, as
        // asserted below.
        meter.led = '4';
        meter.ssidNumber = "42";
        connect();
        assertEquals("KVM-W_YELLOW_42", text(R.id.tvSsidValue));
        ImageView led = main.findViewById(R.id.iv_current_flash);
        assertEquals(R.drawable.drawable_circle_yellow, shadowOf(led.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.drawable_circle_white,
                shadowOf(Helper.getLedGlowColorDrawable(main, TcpUtils.WHITE)).getCreatedFromResId());
        // The battery percentage arrives as the drawable's level, 85 here, and the charging icon
        // is shown.
        assertEquals(85, ((ImageView) main.findViewById(R.id.ivBattery)).getDrawable().getLevel());
        assertTrue(shown(R.id.ivCharging));
        // Pane 1 shows Peak+ and pane 2 RMS of 0.4 + 3 sin(wt), within the stand-in's slow drift.
        assertEquals(3.4, value(R.id.measuredValue1), 0.3);
        // A 0.4 offset plus a sine of amplitude 3 peaks at 0.4 + 3 = 3.4. Its RMS is sqrt(0.4² +
        // 3²/2) = sqrt(4.66) ≈ 2.159.
        assertEquals(Math.sqrt(0.16 + 4.5), value(R.id.measuredValue2), 0.2);
    }

    @Test
    public void readoutChoiceCouplingAndOutOfRange() throws Exception {
        connect();
        Spinner pane1 = main.findViewById(R.id.spMeasurement1);
        // Spinner positions pick the measurement: 6 gives a Hz readout near 50, and 1 gives a kV
        // readout above 0.3.
        pane1.setSelection(6);
        assertTrue(until(() -> text(R.id.measuredValue1).endsWith("Hz")));
        assertEquals(50, value(R.id.measuredValue1), 0.2);
        pane1.setSelection(1);
        assertTrue(until(() -> text(R.id.measuredValue1).endsWith("kV") && value(R.id.measuredValue1) > 0.3));
        ((Spinner) main.findViewById(R.id.sp_coupling)).setSelection(0);
        // After coupling position 0 is chosen, the pane-1 readout settles at exactly 0.000 kV once
        // the next message arrives.
        assertTrue(until(() -> text(R.id.measuredValue1).equals("0.000 kV")));
        // An amplitude of 5000 puts both panes out of range, and each then shows "--".
        meter.amplitude = 5000;
        assertTrue(until(() -> text(R.id.measuredValue1).equals("--") && text(R.id.measuredValue2).equals("--")));
    }

    @Test
    public void offTheMetersNetworkRetryConnectsOnceItIsRight() throws Exception {
        launch("HomeWifi");
        // On a network that is not the meter's, the panel offers a retry. After joining a meter
        // SSID, retry connects, readouts start and the panel hides.
        assertTrue(until(() -> shown(R.id.ll_not_connected_dialog)));
        assertEquals(main.getString(R.string.cannotConnecttoKvm), text(R.id.txt_title));
        StartApp.joinNetwork("KVM-W_RED_07");
        click(R.id.btn_retry);
        assertTrue(until(() -> text(R.id.measuredValue1).endsWith("kV")));
        assertFalse(shown(R.id.ll_not_connected_dialog));
    }

    @Test
    public void liveChartPlaysPausesTogglesAndRefreshes() throws Exception {
        connect();
        DatabaseHelper db = new DatabaseHelper(main);
        // Taken once and reused. The zero count later is read from this same object, so refresh
        // must clear it in place.
        LineData data = chart(R.id.measurementchart).getData();
        click(R.id.graph_play);
        // Play adds three series and writes each point to the recording rows that getRmsFromDb
        // reads.
        assertTrue(until(() -> data.getDataSetCount() == 3 && data.getDataSetByIndex(0).getEntryCount() >= 2
                && db.getRmsFromDb().size() >= 2));
        click(R.id.graph_play);
        // The second click pauses. 500 ms lets a point already on its way land, and the next 2.5 s
        // must add none.
        StartApp.runFor(500);
        int points = data.getDataSetByIndex(0).getEntryCount();
        StartApp.runFor(2500);
        assertEquals(points, data.getDataSetByIndex(0).getEntryCount());
        ILineDataSet rms = data.getDataSetByIndex(0);
        click(R.id.tvRms);
        assertFalse(rms.isVisible());
        click(R.id.tvRms);
        assertTrue(rms.isVisible());
        click(R.id.graph_refresh);
        assertEquals(0, data.getDataSetCount());
        assertTrue(db.getRmsFromDb().isEmpty());
    }

    @Test
    public void captureCopiesBothReadoutsAndCloseHidesEach() throws Exception {
        connect();
        // Capture copies each pane's current readout, and each close button hides only its own
        // copy.
        click(R.id.imgCapture);
        assertEquals(text(R.id.measuredValue1), text(R.id.capturedValue1));
        assertEquals(text(R.id.measuredValue2), text(R.id.capturedValue2));
        click(R.id.captureClose1);
        assertFalse(shown(R.id.capturedValue1));
        assertTrue(shown(R.id.capturedValue2));
        click(R.id.captureClose2);
        assertFalse(shown(R.id.capturedValue2));
    }

    @Test
    public void savesTheRecording() throws Exception {
        connect();
        DatabaseHelper db = new DatabaseHelper(main);
        click(R.id.graph_play);
        // Rows are counted after the pause has settled, so the saved table must hold exactly that
        // many RMS values.
        assertTrue(until(() -> db.getRmsFromDb().size() >= 2));
        click(R.id.graph_play);
        StartApp.runFor(500);
        int rows = db.getRmsFromDb().size();
        click(R.id.btn_save);
        assertTrue(until(() -> toasted(R.string.kvm_data_saved)));
        List<String> tables = db.getTableNameFromDb();
        assertEquals(1, tables.size());
        // Saving creates a single table whose name follows the A####B##B##C##D##D## digit pattern.
        assertTrue(tables.get(0).matches("A\\d{4}B\\d\\dB\\d\\dC\\d\\dD\\d\\dD\\d\\d"));
        assertEquals(rows, db.getGraphModel(tables.get(0)).getRmsList().size());
    }

    @Test
    public void oscilloscopeShowsAndSavesTheMetersWaveform() throws Exception {
        connect();
        click(R.id.graph_Waveform);
        assertTrue(until(() -> shown(R.id.waveformchart)));
        ILineDataSet samples = chart(R.id.waveformchart).getData().getDataSetByIndex(0);
        // The chart holds 200 samples: 0.4 at index 0 and 0.4 + 3 = 3.4 at index 25. Saving writes
        // a table that lacks the column checkIsColumnExists looks for and holds all 200 samples.
        assertEquals(200, samples.getEntryCount());
        assertEquals(0.4f, samples.getEntryForIndex(0).getY(), 0.0001);
        assertEquals(3.4f, samples.getEntryForIndex(25).getY(), 0.0001);
        click(R.id.btn_save);
        DatabaseHelper db = new DatabaseHelper(main);
        assertTrue(until(() -> toasted(R.string.kvm_data_saved)));
        String table = db.getTableNameFromDb().get(0);
        assertFalse(db.checkIsColumnExists(table));
        assertEquals(200, db.getWaveformDataFromDb(table).size());
    }

    @Test
    public void oscilloscopeWithoutAWaveformSaysSo() throws Exception {
        meter.sendWaveform = false;
        connect();
        click(R.id.graph_Waveform);
        // Given up to 40 s rather than the usual 20 s for the failure toast. The waveform chart
        // stays hidden.
        assertTrue(StartApp.until(() -> toasted(R.string.unable_to_fetch_waveform_data), 40000));
        assertFalse(shown(R.id.waveformchart));
    }

    @Test
    public void meterLostWhileRecordingOffersToSaveFirst() throws Exception {
        connect();
        DatabaseHelper db = new DatabaseHelper(main);
        click(R.id.graph_play);
        assertTrue(until(() -> db.getRmsFromDb().size() >= 1));
        meter.stop();
        // Stopping the meter mid-recording raises an AlertDialog with save_alert, and its positive
        // button saves the rows as one table.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.save_alert), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> toasted(R.string.kvm_data_saved)));
        assertEquals(1, db.getTableNameFromDb().size());
    }

    @Test
    public void homeTearsDownAndBackFromSettingsResumesReadouts() throws Exception {
        connect();
        TcpClient client = main.mTcpClient;
        click(R.id.btn_settings);
        // Starting Settings and then stopping main leaves the connection open.
        Intent settings = shadowOf(main).getNextStartedActivity();
        controller.pause().stop();
        assertTrue(client.isConnected());
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        ((TextView) main.findViewById(R.id.measuredValue1)).setText("");
        // The readout was blanked just before, so the wait below proves a fresh reading arrives
        // after the restart instead of seeing the old one.
        controller.restart().resume();
        assertTrue(until(() -> text(R.id.measuredValue1).endsWith("kV")));
        assertTrue(client.isConnected());
        controller.pause().stop();
        assertFalse(client.isConnected());
        controller.destroy();
        // Already destroyed here, so nulling it keeps stopMeter from driving it through pause
        // again.
        controller = null;
    }

    @Test
    public void connectionManagersPublicCalls() throws Exception {
        launch("HomeWifi");
        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scan = new ArrayList<>();
        for (String ssid : Arrays.asList("KVM-W_RED_07", "HomeWifi", "KVM-W_BLUE_03")) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.capabilities = "[ESS]";
            scan.add(result);
        }
        ScanResult secured = new ScanResult();
        secured.SSID = "OfficeWifi";
        secured.capabilities = "[WPA2-PSK-CCMP][ESS]";
        scan.add(secured);
        shadowOf(wifi).setScanResults(scan);
        // Only scan names matching the prefix reach the picker, in scan order, so there are two
        // entries with KVM-W_BLUE_03 second. The 200 ms lets the dialog post.
        main.mConnectionManager.getWifiResults("KVM-W");
        StartApp.runFor(200);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, pick.getListView().getAdapter().getCount());
        assertEquals("KVM-W_BLUE_03", pick.getListView().getAdapter().getItem(1));
        pick.dismiss();

        // Requesting the current network, HomeWifi, returns 1, and the client connects and the
        // chart controls come back.
        assertEquals(1, main.mConnectionManager.requestWIFIConnection("HomeWifi"));
        assertTrue(until(() -> main.mTcpClient.isConnected() && shown(R.id.graph_play)));
        // An unknown network counts as a connection error, which takes the chart controls away.
        assertEquals(2, main.mConnectionManager.requestWIFIConnection("Nowhere"));
        assertFalse(shown(R.id.graph_play));
        // The open meter network returns 3. It is the only network added to the configured list,
        // with its SSID stored in quotes as WifiConfiguration expects.
        assertEquals(3, main.mConnectionManager.requestWIFIConnection("KVM-W_BLUE_03"));
        // A secured network needs a key that the app never has, so it is not joined.
        assertEquals(4, main.mConnectionManager.requestWIFIConnection("OfficeWifi"));
        List<String> added = new ArrayList<>();
        for (WifiConfiguration network : wifi.getConfiguredNetworks())
            added.add(network.SSID);
        assertEquals(Collections.singletonList("\"KVM-W_BLUE_03\""), added);
    }
}
