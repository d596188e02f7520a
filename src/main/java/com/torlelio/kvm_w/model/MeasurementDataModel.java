/*
 * Holder filled through setters with no parsing or checks. Each reading stays the exact text it
 * was set with, so number formatting and units are whatever the producer wrote. Readings never set
 * are null, while mFlashValue stays 0. Getters and setters pair one to one, and the getter names
 * keep the m prefix of the fields.
 */
package com.torlelio.kvm_w.model;

/**
 * One measurement response (type 0x05): the status byte and the readings as the device's text.
 */
public class MeasurementDataModel {

    private int mFlashValue;
    private String mPeakPositive;
    private String mPeakNegative;
    private String mFrequency;
    private String mRms;
    private String mDc;
    private String mAbsAvg;
    private String mCf;

    public int getmFlashValue() {
        return mFlashValue;
    }

    public void setmFlashValue(int mFlashValue) {
        this.mFlashValue = mFlashValue;
    }

    public String getmPeakPositive() {
        return mPeakPositive;
    }

    public void setmPeakPositive(String mPeakPositive) {
        this.mPeakPositive = mPeakPositive;
    }

    public String getmPeakNegative() {
        return mPeakNegative;
    }

    public void setmPeakNegative(String mPeakNegative) {
        this.mPeakNegative = mPeakNegative;
    }

    public String getmFrequency() {
        return mFrequency;
    }

    public void setmFrequency(String mFrequency) {
        this.mFrequency = mFrequency;
    }

    public String getmRms() {
        return mRms;
    }

    public void setmRms(String mRms) {
        this.mRms = mRms;
    }

    public String getmDc() {
        return mDc;
    }

    public void setmDc(String mDc) {
        this.mDc = mDc;
    }

    public String getmAbsAvg() {
        return mAbsAvg;
    }

    public void setmAbsAvg(String mAbsAvg) {
        this.mAbsAvg = mAbsAvg;
    }

    public String getmCf() {
        return mCf;
    }

    public void setmCf(String mCf) {
        this.mCf = mCf;
    }
}
