package com.torlelio.kvm_w;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torlelio.kvm_w";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 63;
  public static final String VERSION_NAME = "1.4.0";
  public static final String KVM_ADMIN_PASSWORD = "<KVM_ADMIN_PASSWORD>";
  public static final String KVM_PASSWORD = "<KVM_PASSWORD>";
  public static final String KVM_W_IP = "192.168.0.39";
  public static final String KVM_W_PORT = "5001";
}
