/*
 * Demo screen for exercising the SDK by hand. It creates a GameSdk, initialises it with a fixed
 * game id and the "debug" channel, and forwards each lifecycle callback to it after calling super.
 * Public methods taking a View fit the signature of layout onClick handlers. Two of them post
 * order queries on plain threads and log the reply, one opens PluginActivity with a sample order,
 * and one starts a login.
 */
package com.ixtatec.josdk.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ixtatec.josdk.GameSdk;
import com.ixtatec.josdk.HttpApi;
import com.ixtatec.josdk.UserSession;
import com.ixtatec.josdk.interfaces.LoginListener;
import com.ixtatec.josdk.plugin.R;

import java.util.UUID;

import org.json.JSONObject;

public class TestActivity extends Activity {

    private GameSdk sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gg_plugin_test_activity);

        sdk = new GameSdk();
        // The SDK is initialised before the first lifecycle call is forwarded to it.
        sdk.init(getApplication(), "YOUR_GAME_ID","debug");

        sdk.onActivityCreate(this,savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk.onActivityPaused(this);
    }

    public void test(View view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdk.onActivityDestroy(this);
    }

    public void order_list(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The post runs on a separate thread so the UI thread never waits on the network;
                // errors are only printed.
                try {
                    JSONObject params = new JSONObject();
                    params.put("gameId", UserSession.getInstance().getGameId());
                    params.put("gameToken", UserSession.getInstance().getToken());
                    params.put("page", "10");
                    params.put("offset", 1);

                    String result = HttpApi.getInstance().post("/api/v1/order/get_list", params.toString());
                    Log.d("<order_list>", result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void order_detail(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("gameId", UserSession.getInstance().getGameId());
                    params.put("gameToken", UserSession.getInstance().getToken());
                    params.put("orderId", UserSession.getInstance().getGameId());

                    String result = HttpApi.getInstance().post("/api/v1/order/query", params.toString());
                    Log.d("<order_detail>", result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The Bundle keys match those PluginActivity reads from "pay_params", and a random UUID gives
     * each press a fresh cpOrderId; no "reserved" entry is put, so PluginActivity reads null for
     * it.
     */
    public void create_order(View view) {
        Bundle params = new Bundle();
        params.putString("order_detail", "测试使用");
        params.putString("item", "宝石");
        params.putString("price", "10");
        params.putString("amount", "90");
        params.putInt("cnt", 9);
        params.putString("cpOrderId", UUID.randomUUID().toString());
        startActivity(new Intent(this, PluginActivity.class).putExtra("pay_params", params));
    }

    public void login(View view) {
        // Only success is handled, by showing the returned message as a long toast.
        sdk.login(this, new LoginListener() {
            @Override
            public void onSuccess(int rc, String msg) {
                Toast.makeText(getBaseContext(),msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFail(int rc, String msg) {

            }
        });
    }
}
