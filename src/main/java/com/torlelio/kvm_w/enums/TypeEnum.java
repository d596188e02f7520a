/*
 * Names the kinds of operation as enum constants, including connect, ping and device info.
 */
package com.torlelio.kvm_w.enums;

public enum TypeEnum {
    CONNECT,
    PING,
    MESUREMENT,
    DEVICEINFO
}
