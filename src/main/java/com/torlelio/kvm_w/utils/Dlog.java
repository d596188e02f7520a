package com.torlelio.kvm_w.utils;

import android.util.Log;

import com.torlelio.kvm_w.BuildConfig;

/**
 * Log calls that print only in a debug build.
 */
public class Dlog {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) Log.e(tag, msg);
    }
}
