/*
 * Robolectric tests of buying through the SDK. Each purchase starts PluginActivity; the test
 * launches it from the recorded intent and waits until the static GameSdk.buyListener writes a
 * result string. It then checks that string, that the pay activity is finishing, and what the
 * backend recorded. The listener joins its callback arguments with colons, so a success reads
 * rc:orderId:price:amount and a failure reads rc:msg.
 */
package com.ixtatec.josdk;

import android.app.Activity;
import android.content.Intent;

import com.ixtatec.josdk.interfaces.BuyPorductListener;
import com.ixtatec.josdk.plugin.R;
import com.ixtatec.josdk.plugin.activity.PluginActivity;
import com.ixtatec.josdk.plugin.activity.TestActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static com.ixtatec.josdk.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * volatile so a write made on another thread is seen by the waitFor polling in pay().
     */
    private volatile String result;
    private final BuyPorductListener buyListener = new BuyPorductListener() {
        @Override
        public void onBuyItemSuccess(int rc, String orderId, String price, String amount) {
            result = rc + ":" + orderId + ":" + price + ":" + amount;
        }

        @Override
        public void onBuyItemFail(int rc, String msg) {
            result = rc + ":" + msg;
        }
    };

    @Before
    public void setUp() {
        // Set before each test because the field is static and would otherwise hold whatever an
        // earlier test left there.
        GameSdk.buyListener = buyListener;
    }

    /** Launches the PluginActivity that the activity started, as Android would. */
    private PluginActivity pay(Activity from) throws Exception {
        // Robolectric does not launch started activities by itself, so the next started intent is
        // taken and built into a running PluginActivity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(PluginActivity.class.getName(), intent.getComponent().getClassName());
        PluginActivity pay = Robolectric.buildActivity(PluginActivity.class, intent).setup().get();
        // Returns only once a result has arrived, so callers can read result straight away.
        waitFor(() -> result != null);
        return pay;
    }

    @Test
    public void buyingWhileLoggedInGivesTheOrder() throws Exception {
        start();
        phoneLogin(login(new Recorder()));

        new GameSdk().buyProduct(activity, "detail", "gem", "6", "60", "cp1", 2);
        PluginActivity pay = pay(activity);

        // The order id comes from the server, so it is taken out of the result before the whole
        // string is compared. For this buyProduct call the string must read 0:<id>:6:60.
        String orderId = result.split(":")[1];
        assertEquals("0:" + orderId + ":6:60", result);
        assertTrue(orderId.length() > 0);
        assertTrue(pay.isFinishing());
        // Looks the order up by its id to confirm that the cpOrderId given to buyProduct reached
        // the server and that the order is still unpaid.
        String query = HttpApi.getInstance().post("/api/v1/order/query", "{\"orderId\":\"" + orderId + "\"}");
        JSONObject order = new JSONObject(query).getJSONObject("data").getJSONObject("order");
        assertEquals("cp1", order.getString("cpOrderId"));
        assertEquals("unpaid", order.getString("status"));
    }

    @Test
    public void buyingWithoutAValidTokenFailsAndExpires() throws Exception {
        start();

        // No login happened here, so rc 1 with the server-error text is expected, along with the
        // expire-token broadcast.
        new GameSdk().buyProduct(activity, "detail", "gem", "6", "60", "cp1", 2);
        PluginActivity pay = pay(activity);

        assertEquals("1:服务器异常", result);
        assertTrue(pay.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.ixtatec.josdk.expire_token_action".equals(intent.getAction())));
    }

    @Test
    public void testActivityButtonsOrderAndListOrders() throws Exception {
        serve();
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        test.findViewById(R.id.login).performClick();
        // Waits two seconds for the login overlay to appear, then finishes the login by phone.
        idle(2000);
        phoneLogin(overlay());

        test.findViewById(R.id.create_order).performClick();
        pay(test);
        String orderId = result.split(":")[1];
        // The test activity's create_order button buys at price 10 with amount 90.
        assertEquals("0:" + orderId + ":10:90", result);

        test.findViewById(R.id.order_list).performClick();
        // The list and detail replies can only be seen as log lines under these tags, so the test
        // polls the log. For the list it checks that the first order is the one just created.
        waitFor(() -> !ShadowLog.getLogsForTag("<order_list>").isEmpty());
        JSONObject list = new JSONObject(ShadowLog.getLogsForTag("<order_list>").get(0).msg);
        assertEquals(orderId, list.getJSONObject("data").getJSONArray("orders").getJSONObject(0).getString("orderId"));

        test.findViewById(R.id.order_detail).performClick();
        waitFor(() -> !ShadowLog.getLogsForTag("<order_detail>").isEmpty());
    }
}
