/*
 * Process-wide singleton that holds the game id and keeps login state in a private
 * SharedPreferences file named "josdk": token, profile JSON and two boolean flags. init must run
 * before any preference method, because getPrefs dereferences the stored context.
 * fetchTokenFromProvider asks a separate assistant app's content provider for a token and returns
 * it without storing it.
 */
package com.ixtatec.josdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

public class UserSession {
    public static String providerClass = "com.ixtatec.assistant.account.provider.LoginInfoProvider";
    /**
     * Computed once at class load from providerClass. Reassigning providerClass later does not
     * change this URI.
     */
    public static String loginInfoUri = "content://" + providerClass + "/LoginInfo";
    private String gameId = "";

    private UserSession() {

    }

    private static volatile UserSession instance = null;

    public static UserSession getInstance() {
        if(null == instance) {
            synchronized (UserSession.class) {
                if(null == instance) {
                    instance = new UserSession();
                }
            }

        }
        return instance;
    }

    private Context context;

    public void init(Context context, String gameId) {
        this.context = context;
        this.gameId = gameId;
    }

    /**
     * 清除所有已保存的登录信息
     *
     * @return
     */
    public boolean clearLoginInfo() {

        // Removes every key in the file, including both flags. commit writes synchronously and
        // reports whether the write succeeded.
        return getPrefs().edit().clear().commit();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("josdk", Context.MODE_PRIVATE);
    }

    public boolean saveToken(String token) {
        return getPrefs().edit().putString("ly_token", token).commit();
    }

    public void saveProfile(JSONObject jsonObject) {
        if (null != jsonObject) {
            // Null is ignored. The key "user_profifle" must keep exactly this spelling here and in
            // getProfile, or saved profiles become unreadable.
            getPrefs().edit().putString("user_profifle", jsonObject.toString()).commit();
        }
    }

    public void setQuickGame(boolean value) {
        getPrefs().edit().putBoolean("is_quick_game", value).commit();
    }

    public boolean isQuickGame() {
        return getPrefs().getBoolean("is_quick_game", false);
    }

    public LoginResponse.LoginData.UserProfile getProfile() {
        LoginResponse.LoginData.UserProfile profile = null;
        try {
            // With no saved profile this string is null. Parsing it then fails and lands in the
            // catch, so null is returned; malformed JSON does the same.
            String profileStr = getPrefs().getString("user_profifle", null);
            JSONObject jsonObject = new JSONObject(profileStr);
            profile = new LoginResponse.LoginData.UserProfile(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profile;
    }

    public String getToken() {
        // "" when no token has been saved, which makes hasToken false.
        return getPrefs().getString("ly_token", "");
    }

    public void setAutoGame(boolean value) {
        getPrefs().edit().putBoolean("isAutoGame", value).commit();
    }

    public boolean isAutoGame() {
        return getPrefs().getBoolean("isAutoGame", false);
    }

    /**
     * 从联运客户端中取Token
     * @return
     */
    public String fetchTokenFromProvider() {
        String token = null;
        try {
            // Returns null when the assistant app is absent, when the provider call or parsing
            // fails, or when the provider returns no bundle. If the login_info JSON lacks "token",
            // optString gives "".
            if (!CommonUtil.isAssistantInstalled(context)) {
                return null;
            }
            Bundle extra = new Bundle();
            extra.putString("action", "getToken");
            Bundle bundle = context.getContentResolver().call(Uri.parse(loginInfoUri), "jo_get_token_from_gg", "jo_get_token_from_gg", extra);
            if (null != bundle) {
                final String loginInfo = (String) bundle.get("login_info");
                JSONObject jsonObject = new JSONObject(loginInfo);
                token = jsonObject.optString("token");
            }
        } catch (Exception e) {
            return null;
        }
        return token;
    }

    public boolean hasToken(){
        if(TextUtils.isEmpty(getToken())){
            return false;
        }
        return true;
    }

    public String getGameId() {
        return gameId;
    }
}
