/*
 * Sends JSON POST requests over HTTPS to the SDK server and returns the raw body. post merges the
 * caller's JSON with device, caller and session data through buildParams, writes it, and reads the
 * whole response. When the body's "rc" is 20003 or 13, it broadcasts an expire-token action.
 * setContext must run before post, because buildParams and the broadcast both use the stored
 * context.
 */
package com.ixtatec.josdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class HttpApi {
    private final String TAG = HttpApi.class.getSimpleName();

    private final String LINE_END = "\r\n";
    private final String TWO_HYPHENS = "--";
    private final String MASK = "******";
    private final String METHOD_POST = "POST";


    private volatile static HttpApi instance;

    private Context context;

    private HttpApi() {

    }

    /**
     * Double-checked locking. Because instance is volatile, other threads see it only once it is
     * fully constructed.
     */
    public static HttpApi getInstance() {
        if (null == instance) {
            synchronized (HttpApi.class) {
                if (null == instance) {
                    instance = new HttpApi();
                }
            }
        }
        return instance;
    }


    public void setContext(Context context) {
        this.context = context;
    }

    private final String HEADER_CONTENT_TYPE = "Content-Type";
    private final String HEADER_CONTENT_LENGTH = "Content-Length";

    /**
     * Returns the raw response body, or null on any network or TLS failure. An api string without
     * "http" in it is treated as a path under ServerConfig.baseUrl.
     */
    public String post(String api, String param) {
        String result = null;

        // Runs before the try, so the body is always JSON text. If param is not valid JSON,
        // buildParams returns "{}" and the caller's fields are dropped.
        param = buildParams(context, param);


        try {
            // A relative api is appended to baseUrl without adding a slash, so "user/login"
            // becomes baseUrl + "user/login".
            if (!api.contains("http")) {
                api = ServerConfig.baseUrl + api;
            }

            URL url = new URL(api);
            // The cast works only for https URLs. An http URL gives a non-HTTPS connection, so a
            // ClassCastException ends in the catch and post returns null.
            HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();

            HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();
            urlConn.setHostnameVerifier(hostnameVerifier);
            urlConn.setSSLSocketFactory(SslSocketProvider.INSTANCE.createSocketFactory());
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod(METHOD_POST);
            urlConn.addRequestProperty(HEADER_CONTENT_TYPE, "application/json; charset=utf-8");
            // getBytes and OutputStreamWriter both use the platform default charset, so the length
            // matches the bytes written. On Android that charset is UTF-8, which agrees with the
            // Content-Type header.
            urlConn.addRequestProperty(HEADER_CONTENT_LENGTH, String.valueOf(param.getBytes().length));

            urlConn.connect();
            OutputStreamWriter ps = new OutputStreamWriter(urlConn.getOutputStream());
            ps.write(param);
            ps.flush();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int len = 0;

            byte[] buffer = new byte[1024];
            InputStream inputStream = urlConn.getInputStream();
            while ((len = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.flush();

            result = byteArrayOutputStream.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(result)) {
            // -1000 stands for "no rc". It is kept when the field is absent and used when the body
            // is not a JSON object.
            int rc = -1000;
            try {
                Logger.d("<net_api> %s", api + "-result:" + result);
                rc = new JSONObject(result).optInt("rc", -1000);
                // These result codes mean the token has expired
                if (rc == 20003 || rc == 13) {
                    Intent intent = new Intent("com.ixtatec.josdk.expire_token_action");
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    /**
     * For param "{\"a\":1}", the result holds a plus device, caller, gameToken and gameId. A
     * caller-supplied key with one of those four names is overwritten. Empty or null param starts
     * from an empty object.
     */
    public static String buildParams(Context context, String param) {
        JSONObject jsonObject = new JSONObject();

        try {
            if (!TextUtils.isEmpty(param)) {
                jsonObject = new JSONObject(param);
            }
            jsonObject.put("device", DeviceInfo.getDeviceInfo(context));
            jsonObject.put("caller", DeviceInfo.getUserInfo(context));
            jsonObject.put("gameToken", UserSession.getInstance().getToken());
            jsonObject.put("gameId", UserSession.getInstance().getGameId());
            Logger.d("<token >%s", UserSession.getInstance().hasToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static class StrictHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            // Delegates every check to the platform default verifier, fetched fresh on each call.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    }


}
