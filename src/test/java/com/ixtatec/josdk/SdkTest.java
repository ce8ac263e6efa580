package com.ixtatec.josdk;

import android.os.Bundle;

import com.ixtatec.josdk.provider.UnionGameProvider;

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
        assertSame(sdk, JOSdk.init(app, "other", "debug"));
        assertSame(app, GameSdk.application);
        assertEquals("game1", UserSession.getInstance().getGameId());
        assertNull(ShadowToast.getTextOfLatestToast());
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
        start();

        assertEquals("请根据文档注册provider", ShadowToast.getTextOfLatestToast());
        assertSame(app, GameSdk.application);
        assertEquals("game1", UserSession.getInstance().getGameId());
    }
}
