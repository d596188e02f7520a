/*
 * Callback contract for one listener: Wi-Fi being turned on or off, connection outcomes and
 * errors, and the matching network names from a scan, delivered as a list.
 */
package com.torlelio.kvm_w.interfaces;

import java.util.List;

/**
 * Wi-Fi events reported by ConnectionManager.
 */
public interface ConnectionManagerInterface {

    void onWifiTurnedOn();

    void onWifiTurnedOff();

    void onAlreadyConnected();

    void onUnableToFindSecurityType();

    void onDeviceConnected();

    void onErrorConnectingWiFi();

    void onSsidNotFound();

    void onScanResults(List<String> list);

    void onConnectionRequested();
}
