/*
 * Builds the logged-in sidebar from an inflated layout and keeps its nickname and unread badge
 * current. Attaching to a window queues background message 0. That message reads the session
 * profile and posts it as UI message 0, then fetches the unread count and posts it as UI message
 * 1, so only the UI handler touches the views. Clicks on the nickname or the messages entry go to
 * the listener given to setOnUserContainerListener.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixtatec.josdk.HttpApi;
import com.ixtatec.josdk.LoginResponse;
import com.ixtatec.josdk.NewsResponse;
import com.ixtatec.josdk.ResourceUtil;
import com.ixtatec.josdk.UserSession;

import org.json.JSONObject;

/**
 * Sidebar of a logged-in user: the nickname and a messages entry with the unread count. Each
 * attach reads the profile and asks the server for the unread count off the UI thread.
 */
public class UserContainerView extends BaseFrameLayout implements View.OnClickListener {
	private TextView nameText;
	private View msgButton;
	private TextView msgCountText;

	private UserContainerListener containerListener;

	public UserContainerView(Context context) {
		super(context);

		// Views are looked up by resource name through ResourceUtil, so the layout must define
		// gg_name, user_msg and msg_count, or the listener calls below throw.
		LayoutInflater.from(getContext()).inflate(ResourceUtil.getLayoutId(getContext(),"gg_plugin_user_container_layout"), this);
		nameText = (TextView) findViewById(ResourceUtil.getViewId(getContext(),"gg_name"));
		msgButton = findViewById(ResourceUtil.getViewId(getContext(),"user_msg"));
		msgCountText = (TextView) findViewById(ResourceUtil.getViewId(getContext(),"msg_count"));
		nameText.setOnClickListener(this);
		msgButton.setOnClickListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// This runs again on every attach, so coming back to the sidebar refreshes both the
		// nickname and the count, as AccountTest relies on after leaving the profile page.
		backgroundHandler.obtainMessage(0).sendToTarget();
	}

	@Override
	public void onWindowDetached() {
		// Drops a refresh that is still queued; one already running still posts its results.
		backgroundHandler.removeMessages(0);
	}

	/**
	 * Message 0 reads the profile, then asks /api/v1/msg/news for the unread count. A failed
	 * request posts a null response, which hides the count.
	 */
	@Override
	public void handleBackgroundMessage(Message msg) {
		switch (msg.what) {
		case 0:
			uiHandler.obtainMessage(0, UserSession.getInstance().getProfile()).sendToTarget();
			try {
				JSONObject params = new JSONObject();
				params.put("gameId", UserSession.getInstance().getGameId());
				params.put("gameToken", UserSession.getInstance().getToken());
				String result = HttpApi.getInstance().post("/api/v1/msg/news", params.toString());
				NewsResponse response = null;
				if (null != result) {
					response = new NewsResponse(new JSONObject(result));
				}
				uiHandler.obtainMessage(1, response).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		switch (msg.what) {
		case 0:
			LoginResponse.LoginData.UserProfile profile = (LoginResponse.LoginData.UserProfile) msg.obj;
			if (null != profile) {
				nameText.setText(profile.getNickname());
			}
			break;
		case 1:
			NewsResponse response = (NewsResponse) msg.obj;
			// The badge shows only for rc 0 and a positive count. For example, news 3 shows "3",
			// while news 0 or a null response hides it.
			if (null != response && response.getRc() == 0 && response.getData().getNews() > 0) {
				msgCountText.setText(String.valueOf(response.getData().getNews()));
				msgCountText.setVisibility(View.VISIBLE);
			} else {
				msgCountText.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// With no listener set, clicks do nothing.
		if (null == containerListener) {
			return;
		}
		if (view == nameText) {
			containerListener.onUserNameClick();
		} else if (view == msgButton) {
			containerListener.onUserMsgClick();
		}
	}

	public void setOnUserContainerListener(UserContainerListener containerListener) {
		this.containerListener = containerListener;
	}

	public interface UserContainerListener {
		void onUserNameClick();

		void onUserMsgClick();
	}
}
