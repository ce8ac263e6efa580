/*
 * Robolectric tests of the login flows the game sees through its LoginListener: phone code login,
 * a saved token, the assistant's token, quick login, failures and logout. Each test starts a fresh
 * SDK via Harness, drives the overlay by clicking its views and reads results from the Recorder,
 * which stores each callback as "rc:msg". A successful login reports rc 0 with the token as msg,
 * and a failed one reports rc 1 with the server-error text.
 */
package com.ixtatec.josdk;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.ixtatec.assistant.account.provider.LoginInfoProvider;
import com.ixtatec.josdk.plugin.R;
import com.ixtatec.josdk.plugin.widget.PluginManagerView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.ixtatec.josdk.Harness.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void phoneLoginGivesTheGameTheIssuedToken() throws Exception {
        Recorder listener = new Recorder();
        PluginManagerView overlay = login(listener);
        assertTrue(shown(overlay, R.id.common_login_container));

        String phone = phoneLogin(overlay);

        assertEquals("0:" + backend.tokenOf(phone), listener.token);
        assertEquals(backend.tokenOf(phone), UserSession.getInstance().getToken());
        assertFalse(UserSession.getInstance().isQuickGame());
        // The nickname fills in after the sidebar appears, so the test waits for it.
        waitFor(() -> shown(overlay, R.id.gg_name) && !text(overlay, R.id.gg_name).isEmpty());
        assertEquals(UserSession.getInstance().getProfile().getNickname(), text(overlay, R.id.gg_name));
    }

    @Test
    public void savedTokenLogsInAtOnceWithTheSidebar() throws Exception {
        Recorder first = new Recorder();
        phoneLogin(login(first));

        // A second activity and a new login call model a later game session that still has the
        // token saved by the first.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.onActivityPaused(activity);
        sdk.onActivityCreate(next, null);
        Recorder listener = new Recorder();
        sdk.login(next, listener);

        // This is checked right after login with no waiting, so a saved token must be reported
        // synchronously.
        assertEquals("0:" + UserSession.getInstance().getToken(), listener.token);
        idle(1000);
        // The overlay still needs time to come up, and it shows the sidebar rather than the form.
        assertTrue(shown(overlay(), R.id.user_msg));
        assertFalse(shown(overlay(), R.id.common_login_container));
    }

    @Test
    public void sendCodeNeedsANumberAndToastsTheResult() throws Exception {
        PluginManagerView overlay = login(new Recorder());

        // With the number field empty, sending shows nothing new: the resend countdown stays
        // hidden.
        overlay.findViewById(R.id.send_code).performClick();
        idle(100);
        assertFalse(shown(overlay, R.id.resend_code));

        sendCode(overlay, newPhone());
        waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(overlay, R.id.resend_code));
        assertFalse(shown(overlay, R.id.send_code));
        // The countdown starts from 60 seconds.
        assertEquals(app.getString(R.string.str_restart_code, 60), text(overlay, R.id.resend_code));

        ((TextView) overlay.findViewById(R.id.phone_number)).setText("1abcdefghij");
        overlay.findViewById(R.id.send_code).performClick();
        waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wrongCodeFailsToTheRetryPanelAndBackToTheForm() throws Exception {
        Recorder listener = new Recorder();
        PluginManagerView overlay = login(listener);
        String phone = newPhone();
        sendCode(overlay, phone);
        ((TextView) overlay.findViewById(R.id.verify_code)).setText("wrong");

        overlay.findViewById(R.id.enter_game).performClick();
        waitFor(() -> listener.fail != null);
        // A bad code reports rc 1 to the game and leaves no token saved.
        assertEquals("1:服务器异常", listener.fail);
        assertTrue(shown(overlay, R.id.retry_login_container));
        assertFalse(UserSession.getInstance().hasToken());

        overlay.findViewById(R.id.retry_login).performClick();
        assertTrue(shown(overlay, R.id.common_login_container));

        overlay.findViewById(R.id.enter_game).performClick();
        // The logging-in panel shows at once, before any reply; convert_user leaves it for the
        // form.
        assertTrue(shown(overlay, R.id.logining_container));
        overlay.findViewById(R.id.convert_user).performClick();
        assertTrue(shown(overlay, R.id.common_login_container));
    }

    @Test
    public void quickLoginMakesAQuickAccount() throws Exception {
        Recorder listener = new Recorder();
        PluginManagerView overlay = login(listener);

        overlay.findViewById(R.id.quick_game).performClick();
        waitFor(() -> listener.token != null);

        assertEquals("0:" + UserSession.getInstance().getToken(), listener.token);
        assertTrue(UserSession.getInstance().isQuickGame());
        waitFor(() -> shown(overlay, R.id.user_msg));
    }

    @Test
    public void assistantTokenLogsInWithoutTheForm() throws Exception {
        // With the assistant's provider installed, login takes its token and skips the form.
        LoginInfoProvider.install();
        Recorder listener = new Recorder();
        login(listener);

        waitFor(() -> listener.token != null);
        assertEquals("0:" + UserSession.getInstance().getToken(), listener.token);
        waitFor(() -> shown(overlay(), R.id.user_msg));
    }

    /**
     * Starts a login while each save of the token is held, as on a slow disk, and checks that the
     * game is told only once the token is saved.
     */
    private static void assertGameToldAfterTheTokenIsSaved(Recorder listener, Runnable start) throws Exception {
        Object gate = new Object();
        AtomicBoolean held = new AtomicBoolean();
        // The wrapper sees every preferences lookup, but only lookups made from within saveToken
        // are held.
        UserSession.getInstance().init(new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                if (Arrays.stream(new Throwable().getStackTrace()).anyMatch(f -> f.getMethodName().equals("saveToken"))) {
                    held.set(true);
                    // Blocks until the test leaves its synchronized block on gate; held is set
                    // before that, so the test knows the save has started.
                    synchronized (gate) {
                    }
                }
                return super.getSharedPreferences(name, mode);
            }
        }, "game1");
        // Cleared so the second run below waits for its own callback.
        listener.token = null;
        synchronized (gate) {
            start.run();
            waitFor(held::get);
            // While the save is held, the main looper runs, so a callback sent before saving
            // finished would already land here.
            idle(100);
        }
        waitFor(() -> listener.token != null);
        // saved is the session token at callback time, so the two match only if saving finished
        // first.
        assertEquals(listener.token, "0:" + listener.saved);
    }

    @Test
    public void quickAndTokenLoginsSaveTheSessionBeforeTellingTheGame() throws Exception {
        Recorder listener = new Recorder();
        PluginManagerView overlay = login(listener);
        assertGameToldAfterTheTokenIsSaved(listener, () -> overlay.findViewById(R.id.quick_game).performClick());

        LoginInfoProvider.install();
        // With the assistant's provider installed, loginOut(true) starts a token login, which is
        // the second path checked.
        assertGameToldAfterTheTokenIsSaved(listener, () -> sdk.loginOut(true));
    }

    @Test
    public void unreadableRepliesFailToTheRetryPanel() throws Exception {
        LoginInfoProvider.install();
        // Under the /avatar path no reply can be read as the SDK expects, so each flow below ends
        // on the retry panel or the failure toast.
        ServerConfig.baseUrl = backend.url() + "/avatar";
        Recorder listener = new Recorder();
        PluginManagerView overlay = login(listener);
        waitFor(() -> shown(overlay, R.id.retry_login_container));
        assertEquals("1:服务器异常", listener.fail);

        overlay.findViewById(R.id.retry_login).performClick();
        ((TextView) overlay.findViewById(R.id.phone_number)).setText(newPhone());
        overlay.findViewById(R.id.send_code).performClick();
        waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) overlay.findViewById(R.id.verify_code)).setText("123456");
        overlay.findViewById(R.id.enter_game).performClick();
        waitFor(() -> shown(overlay, R.id.retry_login_container));

        overlay.findViewById(R.id.retry_login).performClick();
        overlay.findViewById(R.id.quick_game).performClick();
        waitFor(() -> shown(overlay, R.id.retry_login_container));
    }

    @Test
    public void getUserInfoGivesTheAccount() throws Exception {
        phoneLogin(login(new Recorder()));

        // getUserInfo reads the current session: the token, the nickname and an avatar URL served
        // by the test backend.
        JSONObject info = sdk.getUserInfo();
        LoginResponse.LoginData.UserProfile profile = UserSession.getInstance().getProfile();
        assertEquals(UserSession.getInstance().getToken(), info.getString("token"));
        assertEquals(profile.getNickname(), info.getString("nickname"));
        assertTrue(info.getString("avatarUrl").startsWith(backend.url()));
    }

    @Test
    public void loginOutClearsTheSessionAndWithTrueShowsTheForm() throws Exception {
        PluginManagerView overlay = login(new Recorder());
        phoneLogin(overlay);

        // Passing false clears the session but leaves the overlay on the sidebar; passing true
        // then shows the form.
        sdk.loginOut(false);
        idle(100);
        assertFalse(UserSession.getInstance().hasToken());
        assertNull(UserSession.getInstance().getProfile());
        assertTrue(shown(overlay, R.id.user_msg));

        sdk.loginOut(true);
        idle(100);
        assertTrue(shown(overlay, R.id.common_login_container));
    }

    @Test
    public void expiredTokenReplyPutsTheOverlayBackOnTheForm() throws Exception {
        PluginManagerView overlay = login(new Recorder());
        phoneLogin(overlay);
        // An unknown token makes the next request come back rejected.
        UserSession.getInstance().saveToken("unknown");

        // The post runs on its own thread so that waitFor can keep turning the main looper while
        // the request blocks; the overlay reacts on that looper.
        new Thread(() -> HttpApi.getInstance().post("/api/v1/order/submit", "{\"item\":\"gem\"}")).start();

        waitFor(() -> shown(overlay, R.id.common_login_container));
    }
}
