/*
 * Plain holder filled through its setters from one parsed response. Nothing here parses, converts
 * or checks values, so every field except mFlashValue and the charging flag stays as the text it
 * was set with. Fields never set stay null, 0 or false. Implementing Serializable is what lets it
 * travel as an Intent extra, so each field must itself be serializable. A field of a
 * non-serializable type would make putting the extra fail at runtime.
 */
package com.torlelio.kvm_w.model;

import java.io.Serializable;

/**
 * The device-information response (type 0x04), as TcpClient parses it. Passed to SettingsActivity
 * as the "DEVICE_INFORMATION" extra.
 */
public class DeviceInformationModel implements Serializable {

    private int mFlashValue;
    private String serialNo;
    private String firmwareVersion;
    private String acCalibration;
    private String dcCalibration;
    /**
     * Kept as text, so a caller that needs the number has to parse it.
     */
    private String batteryPercentage;
    private boolean isCharging;
    private String kvmSerialno;
    private String kvmCalDate;

    public int getmFlashValue() {
        return mFlashValue;
    }

    public void setmFlashValue(int mFlashValue) {
        this.mFlashValue = mFlashValue;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getAcCalibration() {
        return acCalibration;
    }

    public void setAcCalibration(String acCalibration) {
        this.acCalibration = acCalibration;
    }

    public String getDcCalibration() {
        return dcCalibration;
    }

    public void setDcCalibration(String dcCalibration) {
        this.dcCalibration = dcCalibration;
    }

    public String getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(String batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    /**
     * Boolean getter in the JavaBeans isX form, paired with setCharging.
     */
    public boolean isCharging() {
        return isCharging;
    }

    public void setCharging(boolean charging) {
        isCharging = charging;
    }

    public String getKvmSerialno() {
        return kvmSerialno;
    }

    public void setKvmSerialno(String kvmSerialno) {
        this.kvmSerialno = kvmSerialno;
    }

    public String getKvmCalDate() {
        return kvmCalDate;
    }

    public void setKvmCalDate(String kvmCalDate) {
        this.kvmCalDate = kvmCalDate;
    }
}
