/*
 * Constants for talking to the device over TCP. The host and port come from BuildConfig when the
 * class loads, and the fixed request strings and numeric message type codes are defined here. LED
 * color codes 1 to 7 are matched by Helper to color names and drawables. The private constructor
 * keeps the class from being instantiated.
 */
package com.torlelio.kvm_w.utils;

import com.torlelio.kvm_w.BuildConfig;

public class TcpUtils {
    public static final String KVM_W_IP = BuildConfig.KVM_W_IP;
    /**
     * If the build value is not a decimal integer, parseInt throws while the class initializes,
     * and every later use of TcpUtils then fails.
     */
    public static final int KVM_W_PORT = Integer.parseInt(BuildConfig.KVM_W_PORT);
    public static final String REQUEST_PING = "14214E";
    public static final String REQUEST_INIT_DATA = "15215E";
    public static final String REQUEST_STOP_WIFI_TRANSMISSION = "1A215E";
    public static final String REQUEST_RESET_BOARD = "16212E";
    public static final String REQUEST_KVM_SOFT_RESET = "1@215E";
    public static final String REQUEST_KVM_OSCILLOSCOPE = "1B215E";
    public static final String REQUEST_KVM_DEVICE_OFFSET = "19215E";
    public static final int TYPE_DEVICE_LED_GLOW = 0x01;
    public static final int TYPE_SET_DEVICE_SERIAL_NUMBER = 0x02;
    public static final int TYPE_CALIBRATION = 0x03;
    public static final int TYPE_GET_DEVICE_INFORMATION = 0x04;
    public static final int TYPE_MEASUREMENT_DATA = 0x05;
    public static final int TYPE_CONFIG_WIFI_SSID = 0x06;
    public static final int TYPE_SEND_BATTERY_PERCENTAGE = 0x07;
    public static final int TYPE_SET_KVM_SERIAL_NUMBER = 0x08;
    public static final int TYPE_GET_KVM_OFFSET = 0x09;
    public static final int TYPE_STOP_TRANSMITTING_MEASUREMENT_DATA = 0x0B;
    public static final int TYPE_KVM_BOARD_RESET = 0x10;
    /**
     * These seven codes must stay in step with the branches in Helper's two LED methods, which
     * return an empty string or null for any code not listed.
     */
    public static final int RED = 1;
    public static final int BLUE = 2;
    public static final int GREEN = 3;
    public static final int YELLOW = 4;
    public static final int PINK = 5;
    public static final int CYAN = 6;
    public static final int WHITE = 7;
    public static final int TYPE_OSCILLOSCOPE_FEATURE = 0x12;

    private TcpUtils() {}
}
