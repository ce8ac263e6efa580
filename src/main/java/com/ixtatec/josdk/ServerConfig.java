package com.ixtatec.josdk;

import android.text.TextUtils;
import android.util.Log;

public class ServerConfig {

    /**
     * Set once at class load from DeviceInfo.channel. Only "debug" selects the port 444 host.
     */
    public static String baseUrl;
    static {
        if(TextUtils.equals(DeviceInfo.channel,"debug")){
            Log.e("<plugin_log>","你目前处于测试模式");
            baseUrl = "https://sdk.example:444";
        }else{
            baseUrl = "https://sdk.example";
            Log.e("<plugin_log>","你目前处于正式模式");
        }
    }
}
