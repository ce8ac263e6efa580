package com.ixtatec.josdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

public class DeviceInfo {
    /**
     * get deviceId
     * @param context
     * @return
     */
    public static String getDeviceId2(Context context) {
        String device_id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            device_id = tm.getDeviceId();

        } catch (Exception e) {

        }


        if (device_id == null || device_id.length() == 0) {
            try {
                // Read through Settings.System using the Secure key name.
                device_id = Settings.System.getString(context.getContentResolver(), Secure.ANDROID_ID);
            } catch (Exception e) {
            }
        }

        // Build.SERIAL is read by reflection, and only above API 8.
        if ((device_id == null || device_id.length() == 0) && Build.VERSION.SDK_INT > 8) {
            try {
                Field field = Build.class.getDeclaredField("SERIAL");
                field.setAccessible(true);
                device_id = (String) field.get(null);
            } catch (Exception e) {
            }
        }

        if ((device_id == null || device_id.length() == 0)) {
            device_id = "UNKNOWN";
        }
        return device_id;
    }

    public static String getAndroidId(Context context) {
        // "0" is returned only when the lookup throws. Secure.getString itself may still return
        // null.
        String androidId = "0";
        try {
            androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
    }

    /**
     * Tries the Wi-Fi address, then the Bluetooth adapter address, otherwise "". A null WifiInfo
     * also falls through to Bluetooth.
     */
    public static String getMacAddress(Context context) {

        try {
            WifiManager wipeManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wipeManager.getConnectionInfo();
            if (null != wifiInfo) {
                return wifiInfo.getMacAddress();
            }
        } catch (Exception e) {

        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != bluetoothAdapter) {
            return bluetoothAdapter.getAddress();
        }

        return "";
    }
}
