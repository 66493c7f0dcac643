/*
 * Stand-in for the host app's description of the device.
 */
package com.appbuilder.core.ErrorLogger;

import android.os.Build;

public class DeviceConfig {
    public static String get() {
        return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE;
    }
}
