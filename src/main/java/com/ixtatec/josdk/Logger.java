package com.ixtatec.josdk;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
    /**
     * Logs only when DeviceInfo.buildType is "debug", at error level under the tag
     * "<plugin_log>".
     */
    public static void d(String format, Object... args){
        if(TextUtils.equals(DeviceInfo.buildType, "debug")){
            Log.e("<plugin_log>", String.format(format, args));
        }

    }
}
