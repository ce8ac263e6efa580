/*
 * Reuses the quick user's profile page, changes which account actions are visible and handles
 * clicks itself. The constructor runs after the parent's constructor has built the page, so these
 * visibility changes are applied last.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.view.View;

import com.ixtatec.josdk.ResourceUtil;

/**
 * Account page for phone users: the quick user's page with change account shown and bind hidden.
 */
public class UserPorfileView extends QuickUserPorfileView {

	private UserProfileListener profileListener;

	public UserPorfileView(Context context) {
		super(context);

		findViewById(ResourceUtil.getViewId(getContext(),"change_user_account")).setVisibility(View.VISIBLE);
		findViewById(ResourceUtil.getViewId(getContext(),"bind_user_account")).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Without a listener nothing happens; any other view id is ignored here.
		if (null == profileListener) {
			return;
		}
		// Ids are resolved by resource name on each click.
		if (id == ResourceUtil.getViewId(getContext(),"change_user_account")) {
			profileListener.onChangeAccountClick();
		} else if (id == ResourceUtil.getViewId(getContext(),"user_back")) {
			profileListener.onBackClick();
		}
	}

	public void setOnUserProfileListener(UserProfileListener profileListener) {
		this.profileListener = profileListener;
	}

	public interface UserProfileListener {
		void onChangeAccountClick();

		void onBackClick();
	}
}
