/*
 * Connects a host game to the SDK. init stores the Application in a static field, starts the
 * device, HTTP and session helpers, then checks that the content provider answers. pluginViews
 * keeps one PluginManagerView per Activity: the view is created on onActivityCreate, receives
 * pause and resume, and is dropped on destroy. login records a static listener and sets
 * loginPending, which gates resume forwarding, while buyProduct packs order fields into a Bundle
 * and starts PluginActivity. init must run before any activity callback, because the views are
 * built from the static application.
 */
package com.ixtatec.josdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.ixtatec.josdk.interfaces.BuyPorductListener;
import com.ixtatec.josdk.interfaces.ConnectionAble;
import com.ixtatec.josdk.interfaces.LoginListener;
import com.ixtatec.josdk.plugin.activity.PluginActivity;
import com.ixtatec.josdk.plugin.widget.PluginManagerView;
import com.ixtatec.josdk.provider.UnionGameProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameSdk implements ConnectionAble  {
	/**
	 * Nothing in this class sets it back to false, so after the first login call every later
	 * resume is forwarded.
	 */
	private Boolean loginPending = false;

	public static Application application;

	private static Bundle extras = null;

	/**
	 * Holds each activity until onActivityDestroy removes it.
	 */
	private Map<Activity, PluginManagerView> pluginViews = new HashMap<Activity, PluginManagerView>();

	@Override
	public void init(Application application, String appId) {
		init(application, appId, null);
	}

	@Override
	public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
		// A second create for the same activity reuses its view but still calls that view's
		// onActivityCreate.
		if(!pluginViews.containsKey(activity)){
			PluginManagerView view = new PluginManagerView(GameSdk.application, activity);
			pluginViews.put(activity,view);
		}

		pluginViews.get(activity).onActivityCreate(activity,null);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Skips activities that were never passed to onActivityCreate, and skips all activities
		// until login has been called.
		if(pluginViews.containsKey(activity) && loginPending){
			pluginViews.get(activity).onActivityResume(activity);
		}

	}

	@Override
	public void onActivityPaused(Activity activity) {
		if(pluginViews.containsKey(activity)){
			pluginViews.get(activity).onActivityPause(activity);
		}

	}

	@Override
	public void onActivityDestroy(Activity activity) {
		if(pluginViews.containsKey(activity)){
			// remove returns the view, so the entry is already gone when the view's own destroy
			// runs.
			pluginViews.remove(activity).onActivityDestroy(activity);

		}
	}

	@Override
	public void init(Application application, String appId, String channel) {
		GameSdk.application = application;
        DeviceInfo.init(application, channel);
        HttpApi.getInstance().setContext(application);
        UserSession.getInstance().init(application, appId);
		try {
			// Probes the provider with an empty method name. The call throws when no provider
			// answers the URI, and the toast then asks the integrator to register the provider as
			// the docs describe.
			GameSdk.application.getContentResolver().call(UnionGameProvider.getProviderUri(GameSdk.application), "", null, null);
		} catch (Exception e) {
			ToastUtil.show(GameSdk.application, "请根据文档注册provider");
			e.printStackTrace();
		}
	}

	@Override
	public void buyProduct(Activity activity, String orderDetail, String item, String price, String amount,
						   String cpOrderId, int count) {
		buyProduct(activity, orderDetail, item, price, amount, cpOrderId, null, count);
	}

	@Override
	public void buyProduct(Activity activity, String orderDetail, String item, String price, String amount,
						   String cpOrderId, String reserved, int count) {
		// A new local Bundle, separate from the static field of the same name. PluginActivity
		// receives it under the extra "pay_params", with the count stored under "cnt".
		Bundle extras = new Bundle();
		extras.putString("item", item);
		extras.putString("price", price);
		extras.putString("amount", amount);
		extras.putInt("cnt", count);

		extras.putString("cpOrderId", cpOrderId);
		extras.putString("order_detail", orderDetail);
		extras.putString("reserved", reserved);
		activity.startActivity(new Intent(activity, PluginActivity.class).putExtra("pay_params", extras));
	}

	/**
	 * Static, so each login call replaces the listener that notifyLoginSuccess reports to.
	 */
	public static LoginListener loginListener;
	public static BuyPorductListener buyListener;
	@Override
	public void login(Activity activity, LoginListener listener) {
		loginListener = listener;
		this.loginPending = true;
		// Forwards resume at once, so an activity that is already showing brings up its plugin
		// view now that loginPending is set.
		onActivityResumed(activity);
		// Already logged in: report success right away
		if (UserSession.getInstance().hasToken()) {
			GameSdk.notifyLoginSuccess(UserSession.getInstance().getToken());
		}
	}

	public static Application getApplication() {
		return application;
	}

	/**
	 * The event is reported even when no listener is set.
	 */
	public static void notifyLoginSuccess(String token){
		EventReporter.reportEvent("self_token");
		if(loginListener != null){
			loginListener.onSuccess(LoginListener.SUCCESS, token);
		}
	}

	@Override
	public void loginOut(boolean sendExpire) {

		try {
			// Errors from reporting, clearing or broadcasting are printed and swallowed, so a
			// failure silently skips the remaining steps.
			EventReporter.reportEvent("self_token");
			UserSession.getInstance().clearLoginInfo();
			if(sendExpire){
				getApplication().sendBroadcast(new Intent("com.ixtatec.josdk.expire_token_action"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public JSONObject getProfile() {
		JSONObject json = null;
		try {
			json = new JSONObject();
		LoginResponse.LoginData.UserProfile userProfile = UserSession.getInstance().getProfile();
			json.put("avatarUrl",userProfile.getAvatarUrl());
			json.put("nickname",userProfile.getNickname());
			json.put("token",UserSession.getInstance().getToken());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}
}
