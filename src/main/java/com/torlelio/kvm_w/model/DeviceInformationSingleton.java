package com.torlelio.kvm_w.model;

import android.content.Context;

/**
 * Values the settings screen has changed on the device. One instance per process, so they
 * outlive the screen and take precedence over the device information it is opened with.
 */
public class DeviceInformationSingleton {

    private static DeviceInformationSingleton instance;

    private String acCalibration;
    private String dcCalibration;
    private String lastCalibratedValue;
    private String kvmSerialNo;

    private DeviceInformationSingleton() {
    }

    public static synchronized DeviceInformationSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInformationSingleton();
        }
        return instance;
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

    public String getLastCalibratedValue() {
        return lastCalibratedValue;
    }

    public void setLastCalibratedValue(String lastCalibratedValue) {
        this.lastCalibratedValue = lastCalibratedValue;
    }

    public String getKvmSerialNo() {
        return kvmSerialNo;
    }

    public void setKvmSerialNo(String kvmSerialNo) {
        this.kvmSerialNo = kvmSerialNo;
    }
}
