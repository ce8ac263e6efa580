package com.ixtatec.josdk;

import com.ixtatec.josdk.plugin.R;
import com.ixtatec.josdk.plugin.widget.PluginManagerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        String phone = phoneLogin(overlay, listener);

        assertEquals("0:" + backend.tokenOf(phone), listener.token);
        assertEquals(backend.tokenOf(phone), UserSession.getInstance().getToken());
        waitFor(() -> shown(overlay, R.id.gg_name) && !text(overlay, R.id.gg_name).isEmpty());
        assertEquals(UserSession.getInstance().getProfile().getNickname(), text(overlay, R.id.gg_name));
    }
}
