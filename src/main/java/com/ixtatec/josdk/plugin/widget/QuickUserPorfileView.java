/*
 * Shows the profile of a quick-play account with a bind button and an auto-game checkbox that
 * writes its value to UserSession. Each attach sends message 0 to the inherited background
 * handler, which reads the profile and passes it to the UI handler to fill in the name, id and
 * avatar. Clicks on bind and back are forwarded to the listener given to
 * setOnQuickUserProfileListener.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtatec.josdk.CommonUtil;
import com.ixtatec.josdk.LoginResponse;
import com.ixtatec.josdk.ResourceUtil;
import com.ixtatec.josdk.UserSession;

public class QuickUserPorfileView extends BaseFrameLayout implements View.OnClickListener {
	private ImageView avatarView;
	private TextView nameText;
	private TextView accountText;
	private TextView gameIdText;
	
	private TextView changeAccountButton;
	private TextView bindAccountButton;
	private ImageView backButton;
	
	private QuickProfileListener profileListener;
	
	private CheckBox autoGameCheck;
	
	/**
	 * Every constructor ends in initLayout, so the views are ready whichever one is used.
	 */
	public QuickUserPorfileView(Context context) {
		super(context);
		
		initLayout();
	}
	
	public QuickUserPorfileView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		initLayout();
	}
	
	public QuickUserPorfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initLayout();
	}
	
	/**
	 * The order matters: findViews needs the inflated layout, and updateViews must run before
	 * bindListeners.
	 */
	private void initLayout() {
		LayoutInflater.from(getContext()).inflate(ResourceUtil.getLayoutId(getContext(),"gg_plugin_user_account_layout"), this);
		findViews();
		updateViews();
		bindListeners();
	}
	
	private void findViews() {
		avatarView = (ImageView) findViewById(ResourceUtil.getViewId(getContext(),"user_icon"));
		nameText = (TextView) findViewById(ResourceUtil.getViewId(getContext(),"gg_name"));
		accountText = (TextView) findViewById(ResourceUtil.getViewId(getContext(),"user_account"));
		gameIdText = (TextView) findViewById(ResourceUtil.getViewId(getContext(),"game_id"));
		
		changeAccountButton = (TextView) findViewById(ResourceUtil.getViewId(getContext(),"change_user_account"));
		changeAccountButton.setBackgroundResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_enter_game_shape"));
		backButton = (ImageView) findViewById(ResourceUtil.getViewId(getContext(),"user_back"));
		backButton.setImageResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_menu_back"));
		autoGameCheck = (CheckBox) findViewById(ResourceUtil.getViewId(getContext(),"game_auto"));
		autoGameCheck.setBackgroundResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_auto_game_seletor"));
		bindAccountButton = (TextView) findViewById(ResourceUtil.getViewId(getContext(),"bind_user_account"));
		bindAccountButton.setBackgroundResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_enter_game_shape"));
	}
	
	private void updateViews() {
		// Set before the checkbox listener is attached, so this initial value is not written back
		// to the session.
		autoGameCheck.setChecked(UserSession.getInstance().isAutoGame());
		// Only the bind action is offered here, and onClick has no branch for the change-account
		// id.
		changeAccountButton.setVisibility(View.GONE);
		bindAccountButton.setVisibility(View.VISIBLE);
	}
	
	private void bindListeners() {
		changeAccountButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		bindAccountButton.setOnClickListener(this);
		autoGameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserSession.getInstance().setAutoGame(isChecked);
			}
		});
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops a pending profile load when the view leaves the window.
		backgroundHandler.removeMessages(0);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reloads the profile on each attach, so a profile changed while detached is shown.
		backgroundHandler.obtainMessage(0).sendToTarget();
	}

	
	@Override
	public void onWindowDetached() {
		
	}
	
	@Override
	public void handleBackgroundMessage(Message msg) {
		switch (msg.what) {
		case 0: {
			LoginResponse.LoginData.UserProfile profile = UserSession.getInstance().getProfile();
			// The profile is passed on even when it is null; the UI side checks it.
			uiHandler.obtainMessage(0, profile).sendToTarget();
		}
			
		}
		
	}
	
	@Override
	public void handleUiMessage(Message msg) {
		switch (msg.what) {
		case 0: {
			LoginResponse.LoginData.UserProfile userProfile = (LoginResponse.LoginData.UserProfile) msg.obj;
			
			// A null profile leaves the existing text and avatar unchanged.
			if (null != userProfile) {
				nameText.setText(userProfile.getNickname());
				gameIdText.setText(String.valueOf(userProfile.getShowId()));
				
				CommonUtil.loadImage(userProfile.getAvatarUrl(), avatarView);
			}
		}
		}
	}
	
	
	@Override
	public void onClick(View view) {
		
		int id = view.getId();
		
		// Ids are looked up by name on each click, and a click on any other id does nothing.
		if (id == ResourceUtil.getViewId(getContext(),"bind_user_account")) {
			if (null != profileListener) {
				// Without a listener the click is ignored.
				profileListener.onBindClick();
			}
		}else
		if (id == ResourceUtil.getViewId(getContext(),"user_back")){
			if (null != profileListener) {
				profileListener.onBackClick();
			}
		}
		
	}
	
	/**
	 * PluginManagerView sets this, opening the bind screen on bind and the sidebar on back.
	 */
	public void setOnQuickUserProfileListener(QuickProfileListener profileListener) {
		this.profileListener  = profileListener;
	}
	
	public interface QuickProfileListener {
		void onBindClick();
		
		void onBackClick();
	}

}
