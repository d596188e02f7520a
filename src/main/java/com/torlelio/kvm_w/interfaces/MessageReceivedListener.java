/*
 * Callback contract for the device link. It reports connection outcomes (success, a timeout with a
 * count, and errors while connecting or receiving) and has one method per device response. Most
 * responses carry only whether the device acknowledged. Device information and measurements arrive
 * as models, battery as text plus a charging flag, and the waveform as a length and raw text.
 */
package com.torlelio.kvm_w.interfaces;

import com.torlelio.kvm_w.model.DeviceInformationModel;
import com.torlelio.kvm_w.model.MeasurementDataModel;

/**
 * Connection events and parsed device responses reported by TcpClient, called on its worker
 * threads.
 */
public interface MessageReceivedListener {

    void onConnectSuccess();

    void onConnectionTimeout(int count);

    void onConnectionerror();

    void onReceivingConnectionerror();

    void onDeviceLedGlowResponseReceived(boolean isACK);

    void onSetDeviceSerialNumberResponseReceived(boolean isACK);

    void onCalibrationResponseReceived(boolean isACK);

    void onGetDeviceInformationResponseReceived(DeviceInformationModel model);

    void onMeasurementDataResponseReceived(MeasurementDataModel model);

    void onConfigureWifiSsidResponseReceived(boolean isACK);

    void onBatteryStatusResponseReceived(String battPer, boolean isCharging);

    void onSetKvmSerialNumberResponseReceived(boolean isACK);

    void onGetKvmOffsetResponseReceived(boolean isACK);

    void onKvmBoardResetResponseReceived(boolean isACK);

    void onStopMeasurementResponseReceived(boolean isACK);

    void onKvmOscilloscopeResponseReceived(float waveFormLength, String waveformData);
}
