/*
 * Public entry point for a game. init creates a single JOSdk that wraps a GameSdk behind the
 * ConnectionAble interface. Lifecycle callbacks, login, logout and profile queries are forwarded
 * to that object unchanged. getInstance returns null until init has run, so init must come first.
 */
package com.ixtatec.josdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixtatec.josdk.interfaces.ConnectionAble;
import com.ixtatec.josdk.interfaces.LoginListener;

import org.json.JSONObject;

public class JOSdk{
	
	/**
	 * Set by init and read by getInstance. volatile makes a published instance visible to other
	 * threads.
	 */
	private volatile  static JOSdk _instance = null;
	private ConnectionAble connectionAble;
	
	/**
	 * 初始化sdk
	 * @param context
	 */
	public static JOSdk init(Application context,String appId,String channel){
		// Only the first call creates the instance. Later calls return it and ignore their appId
		// and channel arguments.
		if(_instance == null)
		{
			_instance = new JOSdk(context,appId,channel);
		}
		return _instance;
	}
	
	/**
	 * 获取sdk实例
	 * @return
	 */
	public static JOSdk getInstance(){
		return _instance;
	}

	/**
	 * Private so that instances come only from init. GameSdk is initialised with the same context,
	 * appId and channel that were passed to init.
	 */
	private JOSdk(Application context, String appId, String channel){
		connectionAble = new GameSdk();
		connectionAble.init(context, appId, channel);
	}
	
	/**
	 * Forwards to onActivityResumed. The two names differ, but nothing is done here beyond the
	 * null check.
	 */
	public void onActivityResume(Activity activity){
		if (connectionAble != null) {
			connectionAble.onActivityResumed(activity);
		}
	}
	
	public void onActivityPaused(Activity activity){
		if (connectionAble != null) {
			connectionAble.onActivityPaused(activity);
		}
	}

	public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
		if (connectionAble != null) {
			connectionAble.onActivityCreate(activity,savedInstanceState);
		}
	}
	
	public void onActivityDestroy(Activity activity){
		if (connectionAble != null) {
			connectionAble.onActivityDestroy(activity);
		}
	}

	/**
	 * 登陆
	 * @param loginlistener
	 */
	public void login(Activity activity, LoginListener loginlistener){
		if(null!=connectionAble){
			connectionAble.login(activity,loginlistener);
		}
	}
	
	/**
	 * sendExpire is passed through unchanged.
	 */
	public void loginOut(boolean sendExpire){
		if(null!=connectionAble){
			connectionAble.loginOut(sendExpire);
		}
	}

	/**
	 * 获取用户信息
	 */
	public JSONObject getUserInfo(){
		if(null!=connectionAble){
			// Returns the wrapped object's profile as-is. Null is returned only when
			// connectionAble is null.
			return connectionAble.getProfile();
		}
		return null;
	}

	private void buyItem(final Activity activity, final String gameserver, final String productName, final String productDesc,
								 final String goodsid, final String extraData, final int platformProductId){
		if(null!=connectionAble){
			connectionAble.buyProduct(activity,gameserver,productName,productDesc,goodsid,extraData,platformProductId);
		}
	}

	private void buyItem(final Activity activity, final String gameserver, final String productName, final String productDesc, final String goodsid, final String extraData,final String notifyUrl, final int platformProductId){
		if(null!=connectionAble){
			connectionAble.buyProduct(activity,gameserver,productName,productDesc,goodsid,extraData,notifyUrl,platformProductId);
		}
	}

}
