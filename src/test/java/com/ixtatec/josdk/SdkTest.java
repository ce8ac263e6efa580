/*
 * Robolectric tests of SDK start-up and small helpers. They check that init returns one shared
 * instance and records the application and game id, and that a failing provider call shows a toast
 * while init still completes. They also check that reported events reach the dot API with the game
 * id attached, and how preference values round-trip.
 */
package com.ixtatec.josdk;

import android.os.Bundle;

import com.ixtatec.josdk.provider.UnionGameProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import static com.ixtatec.josdk.Harness.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    @Test
    public void initMakesOneInstanceAndFindsTheProvider() throws Exception {
        start();

        assertSame(sdk, JOSdk.getInstance());
        // A second JOSdk.init with other arguments returns the existing instance and leaves the
        // game id at game1. GameSdk.init, called later, does replace the channel and game id.
        assertSame(sdk, JOSdk.init(app, "other", "debug"));
        assertSame(app, GameSdk.application);
        assertEquals("game1", UserSession.getInstance().getGameId());
        // No toast means the provider lookup succeeded during start().
        assertNull(ShadowToast.getTextOfLatestToast());
        new GameSdk().init(app, "game2", "channel2");
        assertEquals("channel2", DeviceInfo.channel);
        assertEquals("game2", UserSession.getInstance().getGameId());
    }

    @Test
    public void initWithoutTheProviderToastsAndStillCompletes() throws Exception {
        // Android throws for an authority no provider registered; Robolectric answers null instead.
        ShadowContentResolver.registerProviderInternal(
                UnionGameProvider.getProviderUri(RuntimeEnvironment.getApplication()).getAuthority(),
                new UnionGameProvider() {
                    @Override
                    public Bundle call(String method, String arg, Bundle extras) {
                        throw new IllegalArgumentException("Unknown authority");
                    }
                });
        // The throwing provider is registered before start() so that init runs into the failure.
        start();

        assertEquals("请根据文档注册provider", ShadowToast.getTextOfLatestToast());
        assertSame(app, GameSdk.application);
        assertEquals("game1", UserSession.getInstance().getGameId());
    }

    @Test
    public void eventsReachTheDotApiWithTheirExtraKeys() throws Exception {
        start();
        Map<String, String> data = new HashMap<>();
        data.put("result", "ok");
        data.put("action", "renamed_by_data");

        // The data map's action entry replaces the event name, so the second event is found under
        // renamed_by_data rather than data_event. The other map entries travel as extra keys.
        EventReporter.reportEvent("plain_event");
        EventReporter.reportEvent("data_event", data);

        assertEquals("game1", event("plain_event").getString("gameId"));
        JSONObject withData = event("renamed_by_data");
        assertEquals("ok", withData.getString("result"));
        assertEquals("game1", withData.getString("gameId"));
    }

    @Test
    public void prefsRoundTripAndStoreEmptyAsAMarker() throws Exception {
        start();

        PrefsUtil.putValue("key", "value");
        assertEquals("value", PrefsUtil.getValue("key"));
        PrefsUtil.putValue("key", "");
        // An empty string is stored as the marker text "extra is empty", not as an empty value.
        assertEquals("extra is empty", PrefsUtil.getValue("key"));
        PrefsUtil.removeValue("key");
        assertNull(PrefsUtil.getValue("key"));
    }
}
