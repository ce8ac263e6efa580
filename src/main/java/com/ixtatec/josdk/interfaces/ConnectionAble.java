/*
 * Declares the entry points a game uses: initialisation with a game id and optionally a channel,
 * and purchases with item, price, amount, order details and a count. It also covers forwarding of
 * activity lifecycle events, login with a LoginListener callback, logout, and reading the profile
 * as JSON.
 */
package com.ixtatec.josdk.interfaces;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.json.JSONObject;

public interface ConnectionAble {

    void init(Application application, String gameId);

    void init(Application application, String gameId, String channel);

    void buyProduct(Activity context, String item, String price, String amount, String orderDetail, String cpOrderId, int cnt);

    void buyProduct(Activity context, String item, String price, String amount, String orderDetail, String cpOrderId,String reserved,int cnt);

    void onActivityCreate(Activity activity,Bundle savedInstanceState);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityDestroy(Activity activity);

    void login(Activity activity, LoginListener listener);

    void loginOut(boolean sendExpire);

    JSONObject getProfile();

}
