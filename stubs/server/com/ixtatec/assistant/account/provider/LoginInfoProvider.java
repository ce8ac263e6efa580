package com.ixtatec.assistant.account.provider;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.ixtatec.josdk.provider.UnionGameProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the assistant app (com.ixtatec.assistant), which can't be had here. Its provider
 * answers "jo_get_token_from_gg" with a ggtoken that the backend stand-in issues for the
 * assistant's own signed-in account. It only answers call(), as UnionGameProvider does.
 */
public class LoginInfoProvider extends UnionGameProvider {
    public static final String AUTHORITY = "com.ixtatec.assistant.account.provider.LoginInfoProvider";

    /** Installs the assistant app and its provider into Robolectric. */
    public static void install() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.ixtatec.assistant";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        Robolectric.setupContentProvider(LoginInfoProvider.class, AUTHORITY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"jo_get_token_from_gg".equals(method)) {
            return null;
        }
        try {
            Bundle reply = new Bundle();
            reply.putString("login_info", new JSONObject().put("token", Backend.start().signInAssistant()).toString());
            return reply;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
