package com.ixtatec.josdk;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.ixtatec.josdk.interfaces.LoginListener;
import com.ixtatec.josdk.plugin.R;
import com.ixtatec.josdk.plugin.widget.PluginManagerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.Backend;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: the backend stand-in, a fresh SDK on this test's application (the SDK's statics
 * outlive a test, so they are put back first), and a game activity that forwards its lifecycle.
 */
public class Harness {
    public static Backend backend;
    public static Application app;
    public static JOSdk sdk;
    public static Activity activity;

    /** The game's LoginListener: keeps the last result and the token saved when it came. */
    public static class Recorder implements LoginListener {
        public volatile String token;
        public volatile String saved;
        public volatile String fail;

        @Override
        public void onSuccess(int rc, String msg) {
            saved = UserSession.getInstance().getToken();
            token = rc + ":" + msg;
        }

        @Override
        public void onFail(int rc, String msg) {
            fail = rc + ":" + msg;
        }
    }

    public static void start() throws Exception {
        serve();
        app = RuntimeEnvironment.getApplication();
        sdk = JOSdk.init(app, "game1", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.onActivityCreate(activity, null);
        sdk.onActivityResume(activity);
    }

    /** The backend stand-in, with the SDK pointed at it and its statics put back. */
    public static void serve() throws Exception {
        backend = Backend.start();
        ServerConfig.baseUrl = backend.url();
        setStatic(JOSdk.class, "_instance", null);
        setStatic(GameSdk.class, "loginListener", null);
        Object[] overlay = {"initialized", false, "handlerReady", false, "firstShow", true, "savedX", null,
                "savedY", null, "previousState", "ShowManager", "currentState", "ShowDrag"};
        for (int i = 0; i < overlay.length; i += 2) {
            Field field = PluginManagerView.class.getDeclaredField((String) overlay[i]);
            field.setAccessible(true);
            Object value = overlay[i + 1] instanceof String
                    ? Enum.valueOf((Class) field.getType(), (String) overlay[i + 1]) : overlay[i + 1];
            field.set(null, value);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** login() as the game calls it, then the time the overlay takes to come on screen. */
    public static PluginManagerView login(LoginListener listener) {
        sdk.login(activity, listener);
        idle(2000);
        return overlay();
    }

    /** Logs in through LoginView's phone form, up to the sidebar; returns the phone number. */
    public static String phoneLogin(PluginManagerView overlay) throws Exception {
        String phone = newPhone();
        sendCode(overlay, phone);
        ((TextView) overlay.findViewById(R.id.verify_code)).setText(backend.lastCode(phone));
        overlay.findViewById(R.id.enter_game).performClick();
        waitFor(() -> shown(overlay, R.id.user_msg));
        return phone;
    }

    public static void sendCode(PluginManagerView overlay, String phone) throws Exception {
        ((TextView) overlay.findViewById(R.id.phone_number)).setText(phone);
        overlay.findViewById(R.id.send_code).performClick();
        waitFor(() -> backend.lastCode(phone) != null);
    }

    public static String newPhone() {
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** The overlay window, or null when none is on screen. */
    public static PluginManagerView overlay() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            if (windows.getRootView(name) instanceof PluginManagerView) {
                return (PluginManagerView) windows.getRootView(name);
            }
        }
        return null;
    }

    /** The first body the stand-in got at /api/v1/dot for the action, once it is there. */
    public static JSONObject event(String action) throws Exception {
        waitFor(() -> backend.events().stream().anyMatch(e -> action.equals(e.optString("action"))));
        return backend.events().stream().filter(e -> action.equals(e.optString("action"))).findFirst().get();
    }

    public static boolean shown(View root, int id) {
        View view = root.findViewById(id);
        return view != null && view.isShown();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds, while the SDK's background threads work. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }
}
