package com.torlelio.kvm_w;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlelio.kvm_w.activities.MainActivity;
import com.torlelio.kvm_w.utils.TcpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.Callable;

import standin.MeterStandIn;

/**
 * Starts the app under Robolectric, its host here: the meter's stand-in listens on this machine, the
 * phone reports Wi-Fi on and joined to the meter's network, MainActivity is launched and runs a few
 * seconds, and what the main screen shows is printed. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MeterStandIn meter = new MeterStandIn().start(TcpUtils.KVM_W_PORT);
        joinNetwork("KVM-W_RED_07");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        runFor(12000);
        print(main, R.id.tvSsidValue, "Device");
        print(main, R.id.txt_title, "Panel");
        for (int i = 1; i <= 2; i++) {
            Spinner choice = main.findViewById(i == 1 ? R.id.spMeasurement1 : R.id.spMeasurement2);
            System.out.println("Readout " + i + " (" + choice.getSelectedItem() + "): "
                    + ((TextView) main.findViewById(i == 1 ? R.id.measuredValue1 : R.id.measuredValue2)).getText());
        }
        app.pause().stop().destroy();
        meter.stop();
    }

    /** The phone's part: Wi-Fi on, joined to the network named ssid, and the Wi-Fi state broadcast. */
    public static void joinNetwork(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        context.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, wifi.getWifiState()));
    }

    /** Lets the app and the meter run for about that many milliseconds of both clocks. */
    public static void runFor(long millis) throws Exception {
        until(() -> false, millis);
    }

    /** Runs the app until done is true or the time is up; returns done. */
    public static boolean until(Callable<Boolean> done, long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 100) {
            if (done.call()) return true;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return done.call();
    }

    private static void print(MainActivity main, int id, String label) {
        View view = main.findViewById(id);
        System.out.println(label + ": " + (view.isShown() ? ((TextView) view).getText() : "(hidden)"));
    }
}
