/*
 * Gathers device and app identifiers into two cached JSONObjects, which HttpApi.buildParams
 * attaches to every request. init runs first: it fills the public static fields (MAC, first device
 * id, first Android ID, two package-installed flags, channel) and then builds both objects on a
 * background thread. getDeviceInfo copies those fields only when it first builds its object, so
 * later changes to the fields are not reflected. getUserInfo combines APK signature digests from
 * ApkSignatureReader with session and package details. Each lookup swallows its own failure and
 * falls back to a default such as "UNKNOWN".
 */
package com.ixtatec.josdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DeviceInfo {
    /**
     * get deviceId
     * @param context
     * @return
     */
    public static String getDeviceId(Context context) {
        // Tries each source only when the previous one gave null or empty. The order is the
        // TelephonyManager device id, then ANDROID_ID read through Settings.System, then
        // Build.SERIAL by reflection on APIs above FROYO, and finally the literal "UNKNOWN". Each
        // step swallows its exceptions (for example a SecurityException when phone permissions are
        // missing), so the next source is still tried.
        String device_id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            device_id = tm.getDeviceId();

        } catch (Exception e) {

        }


        if (device_id == null || device_id.length() == 0) {
            try {
                device_id = Settings.System.getString(context.getContentResolver(), Secure.ANDROID_ID);
            } catch (Exception e) {
            }
        }

        if ((device_id == null || device_id.length() == 0) && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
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
        // "0" comes back only when the lookup throws. A null from Secure.getString is returned as
        // null.
        String androidId = "0";
        try {
            androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
    }

    public static String getMacAddress(Context context) {

        // Returns the Wi-Fi address whenever a WifiInfo exists, even if that address is empty.
        // Only a null WifiInfo or an exception falls through to the Bluetooth adapter. With no
        // adapter, the result is "".
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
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

	/**
	 * These defaults stay until init overwrites them. hasWeChat and hasQq start as true, so if
	 * init never ran, both flags report true. channel is replaced only when a non-null argument is
	 * passed.
	 */
	public static  String macAddress = "unknown";
	public static  String firstImei = "unknown";
	public static  String firstAndroidId = "unknown";
	public static  Boolean hasWeChat = true;
	public static  Boolean hasQq = true;
	public static  String gpuVendor = "unknown";
	public static  String channel = "";
	public static  String sdkChannel = "";
	public static  String buildType = "release";
    /**
     * Built once by getDeviceInfo and then returned as the same object on every later call.
     */
    private static JSONObject deviceJson;

	public static JSONObject getDeviceInfo(Context context) {
    	readProcVersion();
		try {

			if (null == deviceJson) {
				deviceJson = new JSONObject();

				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

				Display display = wm.getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);


				deviceJson.put("product", Build.PRODUCT);
				deviceJson.put("vendor", Build.MANUFACTURER);
				deviceJson.put("firstAndroidId", firstAndroidId);
				deviceJson.put("density", dm.densityDpi);
				 deviceJson.put("currentAndroidId", DeviceInfo.getAndroidId(context));
				deviceJson.put("gpuVendor", gpuVendor);
				deviceJson.put("prop", getSystemProperties());
				// Yields -1 when SystemPropertiesReflect cannot read the property.
				deviceJson.put("firstBoot", SystemPropertiesReflect.getLong("ro.runtime.firstboot",-1L));
				deviceJson.put("mac", macAddress);
				deviceJson.put("hasWeChat", hasWeChat);
				deviceJson.put("widthPixels", dm.widthPixels);
				deviceJson.put("firstImei", firstImei);
				deviceJson.put("heightPixels", dm.heightPixels);
				if (Build.FINGERPRINT.split("/").length < 2) {
					String fm = Build.BRAND + "\\/" + Build.PRODUCT + "\\/"
							+ Build.DEVICE + ":" + Build.VERSION.RELEASE + "\\/"
							+ Build.ID + "\\/" + Build.VERSION.INCREMENTAL + ":"
							+ Build.TYPE + "\\/" + Build.TAGS;
					deviceJson.put("fingerprint", fm);
				} else {
					deviceJson.put("fingerprint", Build.FINGERPRINT);
				}

				deviceJson.put("imei", getImei(context));
				deviceJson.put("model", Build.MODEL);
				deviceJson.put("hasqq", hasQq);
				deviceJson.put("sdk", Build.VERSION.SDK_INT);
				sdkChannel = CommonUtil.getChannel(context);
				deviceJson.put("sdk_channel", sdkChannel);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    	return deviceJson;
    }
    private static JSONObject userInfoJson = null;
    public static JSONObject getUserInfo(Context context) {
    	try {
    	    if (null == userInfoJson) {
	    		userInfoJson = new JSONObject();

	    		// userInfoJson is assigned before this call, so it is non-null even if
	    		// getCertificates fails or returns null.
	    		Map map = ApkSignatureReader.getCertificates(context.getApplicationInfo().sourceDir);
	    		userInfoJson.put("rsa", map.get("CERT_RSA"));
	    		userInfoJson.put("mf", map.get("MANIFEST_MF"));
	        	userInfoJson.put("sf", map.get("CERT_SF"));
    		}
		} catch (Exception e) {
		}
    	try {

    	    // The first block always assigns userInfoJson, so in practice the else branch runs on
    	    // every call and refreshes token, channel, uid and package fields each time. If
    	    // getProfile returns null, getShowId throws. The catch below then skips pkgName and
    	    // verCode for that call.
    	    if (null == userInfoJson) {
    	    	userInfoJson = new JSONObject();
    	    }else{
		    	userInfoJson.put("token", "");
		    	userInfoJson.put("regId", "");
		    	userInfoJson.put("id", "sdk");
		    	userInfoJson.put("channel", DeviceInfo.channel);
		    	userInfoJson.put("uid", UserSession.getInstance().getProfile().getShowId());

		    	userInfoJson.put("pkgName", context.getPackageName());
		    	userInfoJson.put("verCode", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
    	    }
	    	// Logs the whole object at error level on every call, whatever the buildType, unlike
	    	// Logger.d.
	    	Log.e("<caller>",userInfoJson.toString() );
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return userInfoJson;
    }
    private static String readProcVersion() {
        try {
            return readProcFile(new FileInputStream("/proc/version"), null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the full text, with each line ending in "\n". With a null map, lines are only
     * collected. With an empty map, every line containing a colon adds a trimmed key and value,
     * and "processor" is stored as "processorcnt", so the last processor line wins (four CPUs
     * numbered 0 to 3 leave "3"). With a pre-filled map, putMatchingValue updates only matching
     * keys. split(":") takes the value from the second part only: "a:b:c" gives "b". An
     * IOException ends reading and keeps the text read so far; the reader is closed in every case.
     */
    private static String readProcFile(InputStream is, Map<String,String> map) {
        StringBuilder stringBuilder = new StringBuilder();

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

        String line = null;
        boolean isKeyValue = false;
        if (map != null && map.size() >= 1) {
            isKeyValue = true;
        }
        try {
            while ((line = bufferedReader.readLine()) != null) {
                if (map != null && line.contains(":")) {
                    String[] strs = line.split(":");
                    if (isKeyValue) {
                        putMatchingValue(map, strs[0], strs[1]);
                    } else {
                        if (strs[0].trim().equals("processor")) {
                            map.put("processorcnt", strs[1].trim());
                        }else {
                            map.put(strs[0].trim(), strs[1].trim());
                        }

                    }
                }
                stringBuilder.append(line).append("\n");
            }
        } catch (IOException e) {

        } finally {
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {

                }
            }
        }

        return stringBuilder.toString();
    }
    // Only overwrites keys already present in the map
    private static void putMatchingValue(Map<String,String> map, String key, String strValue) {
        // Brackets are stripped from both parts, so a line such as "[ro.hardware]: [qcom]" splits
        // to "[ro.hardware]" and " [qcom]". These become key "ro.hardware" and value "qcom".
        String myKey = formatStr(key);
        String myValue = formatStr(strValue);
        Iterator<String> keyIt = map.keySet().iterator();
        if (null == keyIt) {
            return;
        }
        while (keyIt.hasNext()) {
            String str = keyIt.next();
            if (str.equals(myKey)) {
                map.put(str, myValue);
                return;
            }
        }
    }
    private static String formatStr(String strInput) {
        // Removes every square bracket anywhere in the string, not only at the ends, and then
        // trims spaces.
        return strInput.replace("[", "").replace("]", "").trim();
    }
    private static JSONObject getSystemProperties() {
		// Reads each listed key through the hidden android.os.SystemProperties.get(String) by
		// reflection, calling it with a null receiver because the method is static.
		JSONObject result = new JSONObject();
		try {
			Class<?> ownerClassObj = Class.forName("android.os.SystemProperties");
			Method method = ownerClassObj.getDeclaredMethod("get",
					new Class[] { String.class });
			method.setAccessible(true);
			String[] props = { "ro.product.brand", "ro.product.name", "ro.product.model",
					"ro.build.fingerprint", "ro.build.version.sdk", "ro.build.version.release", "ro.build.date",
					"ro.build.date.utc", "ro.boot.cpuid", "ro.btconfig.vendor", "persist.sys.timezone",
					"persist.sys.country", "persist.sys.language", "persist.sys.dalvik.vm.lib",
					"ro.build.description", "ro.runtime.firstboot", "ro.serialno", "ro.product.device",
					"ro.kernel.qemu", "ro.hardware", "ro.product.cpu.abi" };
			for (String prop : props) {
				result.put(prop, (String) method.invoke(null, new Object[] { prop }));
			}
			return result;
		} catch (Throwable e) {
			// Any Throwable leaves this method unchanged through rethrow. getDeviceInfo's catch
			// then stops filling deviceJson, so "prop" and every field put after it are missing.
			throw rethrow(e);
		}
	}

	private static synchronized String getImei(Context context) {
		// Uses the same fallback chain as getDeviceId and ends in "UNKNOWN" when every source
		// fails. It is synchronized on the class.
		String imei = null;
        try {
			imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
        }
		if (imei == null || imei.length() == 0) {
			try {
				imei = Settings.System.getString(context.getContentResolver(), "android_id");
            } catch (Exception e) {
            }
		}

		if (imei == null || imei.length() == 0) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				try {
					Field localField = Build.class.getDeclaredField("SERIAL");
					localField.setAccessible(true);
					imei = (String) localField.get(null);
                } catch (Exception e) {
                }
			}
		}
		return (imei == null || imei.length() == 0) ? "UNKNOWN" : imei;
	}
    
    private final static Uri gservicesUri = Uri.parse("content://com.google.android.gsf.gservices");
    public static synchronized void init(final Context context, String channel0) {
    	try{
	    	// Each lookup has its own try, so one failure leaves only that field at its default.
	    	macAddress = DeviceInfo.getMacAddress(context);
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    	try{
	    	firstImei = DeviceInfo.getDeviceId(context);
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    	try{
	    	firstAndroidId = DeviceInfo.getAndroidId(context);
		} catch(Exception e){
			e.printStackTrace();
		}
    	try{
	    	hasWeChat = isPackageInstalled(context, "com.tencent.mm");
	    } catch(Exception e){
	    	e.printStackTrace();
	    }
    	try{
	    	hasQq = isPackageInstalled(context, "com.tencent.mobileqq");
	    } catch(Exception e){
	    	e.printStackTrace();
	    }
    	if(null !=  channel0){
    		channel = channel0;
    	}
    	

	    
    	// The fields are written before the thread starts. Thread.start guarantees the new thread
    	// sees those writes when it builds the JSON.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				getDeviceInfo(context);
				
				getUserInfo(context);
			}
		}).start();
    }



    public static boolean isPackageInstalled(Context context, String packageName) {
        // getPackageInfo throws when the package is absent. That exception, and any other, yields
        // false.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown without
		// wrapping, even if it is a checked exception. The RuntimeException return type lets
		// callers write "throw rethrow(e)", so the compiler treats that branch as ending.
		throw (T) throwable;
	}
}
