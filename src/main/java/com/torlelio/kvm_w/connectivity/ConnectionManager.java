/*
 * Tracks Wi-Fi on and off broadcasts, joins open networks by SSID, filters scan results,
 * classifies the active connection and checks for a KVM-W link, reporting outcomes through the
 * ConnectionManagerInterface given at construction. One instance is shared through getInstance
 * until resetInstance clears it. Wi-Fi callbacks arrive only between registerReceiver and
 * unRegisterReceiver. The isFirstTime and isDisabledFirstTime flags set by the receiver make each
 * on or off transition report once. Scan-based methods read the system's cached scan results
 * rather than starting a scan, and bindNetwork pins process traffic to Wi-Fi and publishes that
 * network in the static mWifiNetwork.
 */
package com.torlelio.kvm_w.connectivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.torlelio.kvm_w.interfaces.ConnectionManagerInterface;
import com.torlelio.kvm_w.utils.Dlog;
import com.torlelio.kvm_w.utils.TcpUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ConnectionManager {

    /**
     * Shared instance; its context and callback are those of the first getInstance call after a
     * reset.
     */
    private static ConnectionManager mInstance = null;

    private static final String TAG = "WiFiConnector";
    /**
     * Labels that checkSecurity returns and requestWIFIConnection compares against; WPA and WEP
     * are also searched for as substrings of a scan result's capabilities.
     */
    private final static String WEP = "WEP";
    private final static String WPA = "WPA";
    private final static String OPEN = "Open";
    private Activity activity;
    private BroadcastReceiver receiver = null;
    private Context context;
    private ConnectionManagerInterface connectionManagerInterface;
    /**
     * Taken from the constructor's context. getCurrentSSID and checkSecurity receive it as a
     * parameter, while isConnectedToKvmW fetches its own from the application context.
     */
    private WifiManager wifiManager;

    public ConnectionManager(Context context, ConnectionManagerInterface connectionManagerInterface) {
        this.context = context;
        this.connectionManagerInterface = connectionManagerInterface;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /*This will create instance of this class*/
    public static synchronized ConnectionManager getInstance(Context context, ConnectionManagerInterface connectionManagerInterface) {
        // Later calls return the existing instance and ignore their arguments, so a different
        // context or callback needs resetInstance first.
        if (mInstance == null) {
            mInstance = new ConnectionManager(context, connectionManagerInterface);
        }
        return mInstance;
    }

    /*This will reset instace of this class*/
    public static void resetInstance() {
        mInstance = null;
    }

    /**
     * isFirstTime lets onWifiTurnedOn fire once per enable, and isDisabledFirstTime lets
     * onWifiTurnedOff fire once per disable; each is re-armed when the opposite state is seen.
     */
    public boolean isFirstTime = true;
    public boolean isDisabledFirstTime = true;

    /*When we create instace again , we reset values*/
    public void resetValues() {
        // Re-arms both callbacks so the next enabled or disabled state is reported even if the
        // last one was already reported.
        isFirstTime = true;
        isDisabledFirstTime = true;
    }

    /*This will register the receiver*/
    public void registerReceiver() {
        // Must precede unRegisterReceiver. Unregistering a receiver that was never registered
        // throws IllegalArgumentException, which that method catches and prints.
        context.registerReceiver(broadcastReceiver,
                getIntentFilter());
    }

    /*This will unregister the receiver*/
    public void unRegisterReceiver() {
        try {
            context.unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /*This will get the intent filter*/
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        return intentFilter;
    }

    /*Broadcast receiver*/
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }

            // Only WIFI_STATE_CHANGED_ACTION is acted on; the other actions in the filter wake the
            // receiver and fall out of the switch.
            switch (action) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    Log.i(TAG, "WIFI_STATE_CHANGED_ACTION");
                    // The state is read from WifiManager, not from the intent. Trace: enabled
                    // arrives, onWifiTurnedOn fires and isFirstTime becomes false; a second
                    // enabled does nothing; disabled then fires onWifiTurnedOff and re-arms
                    // isFirstTime.
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                        isFirstTime = true;
                        Log.i(TAG, "WIFI_STATE_DISABLED");
                        if (isDisabledFirstTime) {
                            connectionManagerInterface.onWifiTurnedOff();
                            isDisabledFirstTime = false;
                        }
                    } else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING) {
                        Log.i(TAG, "WIFI_STATE_DISABLING");
                    } else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                        Log.i(TAG, "WIFI_STATE_ENABLING");
                    } else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        isDisabledFirstTime = true;
                        Log.i(TAG, "WIFI_STATE_ENABLED");
                        if (isFirstTime) {
                            connectionManagerInterface.onWifiTurnedOn();
                            isFirstTime = false;
                        }
                    }
                    break;
            }
        }
    };

    /*This will enable the wifi*/
    public void enableWifi() {
        // Does nothing if Wi-Fi is already on.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /*Method to get the wifi enable state*/
    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }


    /*This method will connect to the device */
    public synchronized int requestWIFIConnection(String string) {
        String capabilities;
        try {
            // getCurrentSSID gives the SSID wrapped in double quotes, so the argument is quoted to
            // match; an argument abc is compared as "abc".
            if (getCurrentSSID(wifiManager) != null && getCurrentSSID(wifiManager).equals("\"" + string + "\"")) {
                connectionManagerInterface.onAlreadyConnected();
                return 1;
            }
            // Return codes match the callbacks: 1 already connected, 2 security type unknown, 3
            // connected reported, 4 not found. An exception, a secured network or a configuration
            // the system refuses reports an error and then also reports not found, returning 4.
            capabilities = checkSecurity(wifiManager, string);
            // Null means no cached scan result has exactly this SSID, so the network cannot be
            // classified.
            if (capabilities == null) {
                connectionManagerInterface.onUnableToFindSecurityType();
                return 2;
            } else {
                // Only an open network gets a configuration added here. WPA or WEP needs a key
                // that this class is never given, so it is not joined.
                if (capabilities.equals(OPEN) && OPEN(wifiManager, string)) {
                    connectionManagerInterface.onDeviceConnected();
                    return 3;
                }
                connectionManagerInterface.onErrorConnectingWiFi();
            }
        } catch (Exception e) {
            Log.e("requestWIFIConnection", String.valueOf(e.getMessage()));
            connectionManagerInterface.onErrorConnectingWiFi();
        }
        connectionManagerInterface.onSsidNotFound();
        return 4;
    }

    /*Does a WiFi connection using the specified SSID and security type of open*/
    private boolean OPEN(WifiManager wifiManager, String string) {
        // Builds a configuration with no key management, so it suits only open networks; the SSID
        // is quoted as WifiConfiguration expects.
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + string + "\"";
        // hiddenSSID makes the system probe for the SSID even when it is not broadcast.
        wifiConfig.hiddenSSID = true;
        wifiConfig.priority = 12245933;
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // addNetwork returns -1 when the system refuses the configuration; the caller then reports
        // an error and not found.
        int netId = wifiManager.addNetwork(wifiConfig);
        if (netId == -1)
            return false;
        // Drops the current link, enables this network with attemptConnect set, which also
        // disables other configured networks, then reconnects. True means the request was made,
        // not that the link is up.
        wifiManager.disconnect();
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        return true;
    }

    public void getWifiResults(String filterDevice) {
        Log.e(TAG, "scanWifi starts");
        // Uses the last cached scan results; no new scan is started here.
        List<ScanResult> results = wifiManager.getScanResults();
        List<String> ssidList = new ArrayList<>();
        for (ScanResult result : results) {
            if (result.SSID != null) {
                Log.e(TAG, "SSID: " + result.SSID);
            }
            // Case-sensitive substring match, so an empty filter keeps every non-null SSID, and
            // one SSID seen from several access points appears several times. The list, possibly
            // empty, always goes to onScanResults.
            if (result.SSID != null && result.SSID.contains(filterDevice)) {
                Log.e(TAG, "Found SSID: " + result.SSID);
                ssidList.add(result.SSID);
            }
        }
        connectionManagerInterface.onScanResults(ssidList);
    }

    /*Get the wifi information*/
    public String getCurrentSSID(WifiManager wifiManager) {
        ConnectivityManager connManager = (ConnectivityManager) context.
                getSystemService(context.CONNECTIVITY_SERVICE);
        // Returns null unless the active network is Wi-Fi, is connected and has a non-empty SSID.
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        if (mWifi != null) {
            if (mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
                if (mWifi.isConnected()) {
                    String ssid;
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                        ssid = wifiInfo.getSSID();
                        return ssid;
                    }
                }
            }
        }
        return null;
    }

    /*Finds the security type of the specified SSID in the scan results*/
    private String checkSecurity(WifiManager wifiManager, String string) {
        List<ScanResult> wifiList;
        wifiList = wifiManager.getScanResults();
        // Takes the first result whose SSID equals the argument exactly.
        for (ScanResult result : wifiList) {
            if (result.SSID.equals(string)) {
                String capabilities = result.capabilities;
                // WPA is checked before WEP, so capabilities naming both report WPA; anything
                // naming neither counts as Open.
                if (capabilities.contains(WPA)) {
                    return WPA;
                } else if (capabilities.contains(WEP)) {
                    return WEP;
                } else {
                    return OPEN;
                }
            }
        }
        return null;
    }

    /*check OS and fetch network type .it may be cellular or Wifi*/
    public int getConnectionType(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        // Returns 2 for Wi-Fi, 1 for cellular and 0 otherwise, including when there is no active
        // network or no ConnectivityManager; Wi-Fi wins if a network has both transports. From API
        // 23 the transports come from NetworkCapabilities, and earlier from the legacy NetworkInfo
        // type.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (connManager != null) {
                Network networkInfo = connManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(networkInfo);
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return 2;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        } else {
            if (connManager != null) {
                NetworkInfo info = connManager.getActiveNetworkInfo();
                if (info != null) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        return 2;
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    }


    public boolean isConnectedToKvmW() {
        // True when the SSID contains KVM-W or the DHCP gateway equals TcpUtils.KVM_W_IP; a null
        // WifiManager gives false.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return false;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        DhcpInfo wifiDhcpInfo = wifiManager.getDhcpInfo();
        String ssid = wifiInfo.getSSID();
        Dlog.i(TAG, ssid);

        String ip = null;
        try {
            // InetAddress.toString on an address built without a host name starts with '/', which
            // substring(1) removes.
            ip = InetAddress.getByAddress(toIPByteArray(wifiDhcpInfo.gateway)).toString().substring(1);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // Either check is enough: an SSID containing "KVM-W", or a DHCP gateway of the meter's
        // address, TcpUtils.KVM_W_IP.
        return (ssid != null && ssid.contains("KVM-W")) || (ip != null && ip.equals(TcpUtils.KVM_W_IP));
    }

    private byte[] toIPByteArray(int val) {
        // The gateway int is read low byte first, so 0x0101A8C0 gives C0, A8, 01, 01, which prints
        // as 192.168.1.1.
        byte[] ipByteArray = new byte[4];
        ipByteArray[0] = (byte) val;
        ipByteArray[1] = (byte)(val >>> 8);
        ipByteArray[2] = (byte)(val >>> 16);
        ipByteArray[3] = (byte)(val >>> 24);
        return ipByteArray;
    }

    /**
     * Latest Wi-Fi network passed to onAvailable in bindNetwork; null until that callback first
     * fires, and shared by all instances.
     */
    public static Network mWifiNetwork;

    //Callback used for Mobile Network
    private ConnectivityManager.NetworkCallback mMobileNetworkCallback;

    //Callback used for Wifi Network, kept across instances so that each bindNetwork replaces it
    private static ConnectivityManager.NetworkCallback mWifiNetworkCallback;

    /*Binds the process to the Wi-Fi network once it becomes available*/
    public void bindNetwork() {
        final ConnectivityManager connection_manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (connection_manager != null) {
                // Clears any earlier binding so traffic uses the default network until Wi-Fi is
                // reported available.
                connection_manager.bindProcessToNetwork(null);
            }
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        // Without a ConnectivityManager no callback is registered and the process stays unbound.
        if (connection_manager == null) {
            return;
        }
        // The previous call's callback is unregistered first, so one callback rebinds the process
        // when Wi-Fi becomes available.
        if (mWifiNetworkCallback != null)
            connection_manager.unregisterNetworkCallback(mWifiNetworkCallback);
        mWifiNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mWifiNetwork = network;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connection_manager.bindProcessToNetwork(network);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }
            }
        };
        // registerNetworkCallback only listens for matching networks and does not ask the system
        // to bring Wi-Fi up. onAvailable then binds the process, using the static pre-API 23 call
        // on older systems.
        connection_manager.registerNetworkCallback(builder.build(), mWifiNetworkCallback);
    }


}
