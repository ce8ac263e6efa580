/*
 * Submits a purchase order and reports the outcome to the game. The activity reads a Bundle from
 * the "pay_params" extra and posts its fields to /api/v1/order/submit on an AsyncTask. On success
 * it stores the returned order id back into that same Bundle. Back on the main thread, the
 * presence of that id decides between the success and failure callbacks of GameSdk.buyListener,
 * and then the activity finishes.
 */
package com.ixtatec.josdk.plugin.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.ixtatec.josdk.GameSdk;
import com.ixtatec.josdk.HttpApi;
import com.ixtatec.josdk.OrderResponse;
import com.ixtatec.josdk.interfaces.BuyPorductListener;
import com.ixtatec.josdk.plugin.R;

import org.json.JSONObject;

public class PluginActivity extends Activity {

    private Bundle payParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(GameSdk.application).inflate(R.layout.gg_plugin_activity_corn_assistant, null);
        setContentView(view);

        payParams = getIntent().getBundleExtra("pay_params");

        // The request starts as soon as the layout is set; without a pay_params extra nothing is
        // sent and the activity stays open.
        submitOrder();
    }

    private void submitOrder() {
        if (null != payParams) {
            new AsyncTask<Void, Void, Bundle>() {
                @Override
                protected Bundle doInBackground(Void... voids) {
                    return submitRequest(voids);
                }

                protected Bundle submitRequest(Void... voids) {
                    try {

                        JSONObject params = new JSONObject();
                        params.put("item",payParams.getString("item"));
                        params.put("price",payParams.getString("price"));
                        params.put("amount", payParams.getString("amount"));
                        params.put("cnt", payParams.getInt("cnt"));
                        params.put("cpOrderId", payParams.getString("cpOrderId"));
                        params.put("reserved",payParams.getString("reserved"));

                        // Any exception from here on skips the orderId step, but the Bundle is
                        // still returned, so the result path reports a failure.
                        String result = HttpApi.getInstance().post("/api/v1/order/submit", params.toString());
                        OrderResponse response = new OrderResponse(new JSONObject(result));
                        if (response.getRc() == 0) {
                            payParams.putString("orderId", response.getData().getOrderId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return payParams;
                }

                protected void dispatchResult(Bundle params) {
                    onSubmitResult(params);
                }

                @Override
                protected void onPostExecute(Bundle bundle) {
                    // onPostExecute runs on the main thread, so the listener is called there.
                    dispatchResult(bundle);
                }
            }.execute();
        }
    }

    /**
     * Tells the game's listener, when one is set, then closes the screen.
     */
    private void onSubmitResult(Bundle params) {
        BuyPorductListener listener = GameSdk.buyListener;
        if (null != listener) {
            // Success is judged only by the orderId key, which is added only when the server
            // returned rc 0; for example rc 1 or a failed request leads to onBuyItemFail(1, ...).
            if (params.containsKey("orderId")) {
                listener.onBuyItemSuccess(0, params.getString("orderId"), params.getString("price"), params.getString("amount"));
            } else {
                listener.onBuyItemFail(1, "服务器异常");
            }
        }
        // Finishes whether or not a listener was set.
        finish();
    }

}
