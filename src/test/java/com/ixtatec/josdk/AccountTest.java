/*
 * Robolectric tests that drive the logged-in parts of the overlay by clicking its views: the
 * sidebar and unread badge, the profile pages, the paged message list and binding a phone to a
 * quick account. Each test starts from a fresh SDK with the overlay on the login form, set up by
 * Harness. Pages opened from the sidebar appear inside plugin_container. On the test backend each
 * submitted order adds one message for the account, and the asserted counts rely on that.
 */
package com.ixtatec.josdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtatec.josdk.plugin.R;
import com.ixtatec.josdk.plugin.widget.MyRefreshListView;
import com.ixtatec.josdk.plugin.widget.PluginManagerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtatec.josdk.Harness.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Recorder listener;
    private PluginManagerView overlay;

    @Before
    public void setUp() throws Exception {
        start();
        listener = new Recorder();
        overlay = login(listener);
    }

    private View center() {
        return overlay.findViewById(R.id.plugin_container);
    }

    /**
     * Posts go straight through HttpApi with the current session, so they count for whoever is
     * logged in.
     */
    private static void submitOrders(int count) {
        for (int i = 0; i < count; i++) {
            HttpApi.getInstance().post("/api/v1/order/submit", "{\"item\":\"gem\",\"price\":\"6\"}");
        }
    }

    private void quickLogin() throws Exception {
        overlay.findViewById(R.id.quick_game).performClick();
        // Waits for both the game's callback and the sidebar, so that later clicks find the
        // sidebar's views.
        waitFor(() -> listener.token != null && shown(overlay, R.id.user_msg));
    }

    private void openBind() {
        overlay.findViewById(R.id.gg_name).performClick();
        // Opens the quick account's profile, then its bind form.
        center().findViewById(R.id.bind_user_account).performClick();
    }

    @Test
    public void userCentreShowsThePhoneAccountAndItsUnreadCount() throws Exception {
        phoneLogin(overlay);
        LoginResponse.LoginData.UserProfile profile = UserSession.getInstance().getProfile();
        // The sidebar's first fetch found no messages, so the badge starts hidden.
        assertFalse(shown(overlay, R.id.msg_count));
        submitOrders(1);

        overlay.findViewById(R.id.gg_name).performClick();
        assertTrue(shown(center(), R.id.change_user_account));
        assertFalse(shown(center(), R.id.bind_user_account));
        // The profile's fields fill in off the UI thread, so the test waits for them.
        waitFor(() -> text(center(), R.id.gg_name).equals(profile.getNickname()));
        assertEquals(String.valueOf(profile.getShowId()), text(center(), R.id.game_id));
        ImageView avatar = center().findViewById(R.id.user_icon);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);
        center().findViewById(R.id.game_auto).performClick();
        assertTrue(UserSession.getInstance().isAutoGame());

        center().findViewById(R.id.user_back).performClick();
        // Leaving the profile reattaches the sidebar, and its new fetch sees the one order
        // message.
        waitFor(() -> shown(overlay, R.id.msg_count));
        assertEquals("1", text(overlay, R.id.msg_count));

        overlay.findViewById(R.id.gg_name).performClick();
        center().findViewById(R.id.change_user_account).performClick();
        assertTrue(shown(overlay, R.id.common_login_container));
    }

    @Test
    public void quickAccountProfileLeadsToBinding() throws Exception {
        quickLogin();

        overlay.findViewById(R.id.gg_name).performClick();
        assertFalse(shown(center(), R.id.change_user_account));
        center().findViewById(R.id.bind_user_account).performClick();

        assertTrue(shown(center(), R.id.common_login_container));
        assertNotNull(center().findViewById(R.id.bind_repead_container));
    }

    /** Opens the messages again after they showed rows; the list behind the state must draw. */
    private void reopenMessages(int state) throws Exception {
        overlay.findViewById(R.id.user_msg).performClick();
        waitFor(() -> shown(center(), state));
        idle(100);
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void messagesListPagesAndShowsTheEmptyState() throws Exception {
        phoneLogin(overlay);
        // Eleven messages make one full page of 10 and a second page of 1.
        submitOrders(11);
        overlay.findViewById(R.id.user_msg).performClick();
        MyRefreshListView list = center().findViewById(R.id.msg_list);
        waitFor(() -> !shown(center(), R.id.loading_view));
        // The list's adapter carries two rows besides the messages, so 2 is subtracted; position 1
        // is the first message.
        assertEquals(10, list.getAdapter().getCount() - 2);
        assertTrue(((TextView) list.getAdapter().getView(1, null, list)).getText().toString().contains("订单"));

        // Scrolling to the last row and then reporting the idle scroll state is what asks
        // MyRefreshListView for the next page.
        list.setSelection(list.getCount() - 1);
        idle(100);
        list.onScrollStateChanged(list, ListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() - 2 == 11);

        center().findViewById(R.id.user_back).performClick();
        overlay.findViewById(R.id.gg_name).performClick();
        center().findViewById(R.id.change_user_account).performClick();
        // A new phone has no messages, so reopening must show the empty state over a list that
        // held 11 rows.
        phoneLogin(overlay);
        reopenMessages(R.id.no_msg_container);
    }

    @Test
    public void failedMessagesLoadOffersRetry() throws Exception {
        phoneLogin(overlay);
        submitOrders(1);
        overlay.findViewById(R.id.user_msg).performClick();
        waitFor(() -> !shown(center(), R.id.loading_view));
        String url = ServerConfig.baseUrl;
        // An unreachable server makes page 1 fail, so reopening ends on the retry view.
        ServerConfig.baseUrl = "https://localhost:1";
        center().findViewById(R.id.user_back).performClick();
        reopenMessages(R.id.retry_view);

        ServerConfig.baseUrl = url;
        // With the server back, retry loads page 1 and the loading view goes away.
        center().findViewById(R.id.retry_view).performClick();
        waitFor(() -> !shown(center(), R.id.loading_view));
    }

    @Test
    public void bindJoinsThePhoneToTheQuickAccount() throws Exception {
        quickLogin();
        openBind();
        // Under the /avatar path the replies can't be read as the SDK expects, so the bind attempt
        // fails to the retry panel.
        ServerConfig.baseUrl = backend.url() + "/avatar";
        ((TextView) center().findViewById(R.id.verify_code)).setText("123456");
        center().findViewById(R.id.enter_game).performClick();
        waitFor(() -> shown(center(), R.id.retry_login_container));
        ServerConfig.baseUrl = backend.url();
        // Retry returns to the bind form, where a fresh phone and its real code complete the bind.
        center().findViewById(R.id.retry_login).performClick();

        String phone = newPhone();
        sendCode(overlay, phone);
        ((TextView) center().findViewById(R.id.verify_code)).setText(backend.lastCode(phone));

        center().findViewById(R.id.enter_game).performClick();

        waitFor(() -> shown(overlay, R.id.user_msg));
        assertFalse(UserSession.getInstance().isQuickGame());
        // After binding, the session holds the phone's token and is no longer a quick account.
        assertEquals(backend.tokenOf(phone), UserSession.getInstance().getToken());
    }

    @Test
    public void bindingATakenPhoneShowsItsAccountAndCanBeLeft() throws Exception {
        String phone = newPhone();
        // Logging the phone in directly first gives it an account of its own, so the bind below
        // meets a number that is already taken.
        HttpApi.getInstance().post("/api/v1/user/get_sms_code", "{\"telephone\":\"" + phone + "\"}");
        JSONObject owner = new JSONObject(HttpApi.getInstance().post("/api/v1/user/login", new JSONObject()
                .put("type", "telephone").put("telephone", phone).put("verCode", backend.lastCode(phone)).toString()));
        quickLogin();
        openBind();
        sendCode(overlay, phone);
        ((TextView) center().findViewById(R.id.verify_code)).setText(backend.lastCode(phone));

        center().findViewById(R.id.enter_game).performClick();

        waitFor(() -> shown(center(), R.id.bind_repead_container));
        int showId = owner.getJSONObject("data").getJSONObject("profile").getInt("showId");
        // The conflict page shows the owner's showId, while the session stays quick.
        assertEquals(app.getString(R.string.str_current_game_id, String.valueOf(showId)), text(center(), R.id.current_game_id));
        assertTrue(UserSession.getInstance().isQuickGame());

        center().findViewById(R.id.change_bind_phone).performClick();
        assertTrue(shown(center(), R.id.common_login_container));
        // Cancel goes back to the sidebar; reopening bind and choosing quick game does the same.
        center().findViewById(R.id.cancel_bind).performClick();
        assertTrue(shown(overlay, R.id.user_msg));
        openBind();
        center().findViewById(R.id.quick_game).performClick();
        assertTrue(shown(overlay, R.id.user_msg));
    }
}
