/*
 * Returns the telephony device ID, or the ANDROID_ID secure setting only when that call throws
 * SecurityException; a null device ID is returned unchanged.
 */
package com.obvelix.three.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class SystemUtils {

    /*
      设备号：系统拒绝给出 IMEI 时用 ANDROID_ID
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
}
