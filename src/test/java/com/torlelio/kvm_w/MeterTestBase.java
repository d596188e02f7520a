/*
 * Shared setup for tests that run MainActivity against a local meter server. Before each test it
 * clears the app's static state and starts the server on the app's port. After each test it tears
 * down the activity and the server. launch and connect start MainActivity the way the app is
 * opened, and the small helpers read, check and click views of that activity.
 */
package com.torlelio.kvm_w;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.LineChart;
import com.torlelio.kvm_w.activities.MainActivity;
import com.torlelio.kvm_w.connectivity.ConnectionManager;
import com.torlelio.kvm_w.connectivity.TcpClient;
import com.torlelio.kvm_w.model.DeviceInformationSingleton;
import com.torlelio.kvm_w.utils.TcpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.MeterStandIn;

/** The meter's stand-in on this machine, and MainActivity started as the app starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class MeterTestBase {

    protected MeterStandIn meter;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void startMeter() throws Exception {
        // The app keeps its connection state in statics, which outlive one test.
        MainActivity.isGraphStarted = MainActivity.isMeasurementReceived = false;
        MainActivity.isWaveformDataReceived = MainActivity.isBackFromAnotherActivity = false;
        TcpClient.closeInstance();
        ConnectionManager.resetInstance();
        // Each of these classes keeps one instance in a static field. Clearing it stops receivers
        // and values left by the previous test's activity from reaching this one.
        forget(LocalBroadcastManager.class, "mInstance");
        forget(DeviceInformationSingleton.class, "instance");
        // Started last, after all state is reset, on the port the app connects to.
        meter = new MeterStandIn().start(TcpUtils.KVM_W_PORT);
    }

    /** Drops the single instance that the class keeps in the static field. */
    private static void forget(Class<?> single, String field) throws Exception {
        Field instance = single.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopMeter() {
        // Tests that destroy the activity themselves set controller to null, and a test that never
        // launched leaves it null.
        if (controller != null) controller.pause().stop().destroy();
        meter.stop();
    }

    /** Starts MainActivity on the phone's network ssid. */
    protected MainActivity launch(String ssid) {
        // Joined before the activity is built, so the network is already current when it is
        // created.
        StartApp.joinNetwork(ssid);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return main = controller.get();
    }

    /** Starts MainActivity on the meter's network and waits for live readouts. */
    protected MainActivity connect() throws Exception {
        launch("KVM-W_RED_07");
        // A readout ending in kV is taken as the first live measurement.
        assertTrue(until(() -> text(R.id.measuredValue1).endsWith("kV")));
        return main;
    }

    protected static boolean until(Callable<Boolean> done) throws Exception {
        return StartApp.until(done, 20000);
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Checks only the view's own visibility, not that of its parents.
     */
    protected boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected void click(int id) {
        main.findViewById(id).performClick();
    }

    protected LineChart chart(int id) {
        return main.findViewById(id);
    }
}
