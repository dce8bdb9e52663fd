// Stand-in for Huawei Mobile Services (a device service, not served or rebuilt): availability codes.
package com.huawei.hms.api;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
