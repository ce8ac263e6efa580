/*
 * Shows the user's messages in a paged list backed by a plain string adapter. onRetry and
 * onLoadMore queue background message 0 with the wanted page in arg1. The background handler posts
 * the reply, or null on failure, as UI message 0 with the same arg1. handleUiMessage then appends
 * rows, advances loadedPage and decides whether more can load. loadedPage is only changed on the
 * UI thread, in onRetry and handleUiMessage.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ixtatec.josdk.HttpApi;
import com.ixtatec.josdk.MessageListResponse;
import com.ixtatec.josdk.ResourceUtil;
import com.ixtatec.josdk.UserSession;

import java.util.List;

import org.json.JSONObject;

/**
 * The user's messages, a page of PAGE_SIZE at a time. Each attach starts again from page 1, and
 * reaching the end of the list loads the page after the last one loaded.
 */
public class UserMsgListView extends BaseFrameLayout implements View.OnClickListener,
		MyRefreshListView.OnLoadMoreListener, LoadingView.RetryListener {
	private static final int PAGE_SIZE = 10;

	private MyRefreshListView listView;
	private LoadingView loadingView;
	private ArrayAdapter<String> adapter;
	/**
	 * Last page whose rows were added; 0 means none yet, so the next load asks for page 1.
	 */
	private int loadedPage = 0;

	private MsgListListener listListener;

	public UserMsgListView(Context context) {
		super(context);

		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater.from(getContext()).inflate(ResourceUtil.getLayoutId(getContext(),"gg_plugin_user_msg_list_layout"), this);
		listView = (MyRefreshListView) findViewById(ResourceUtil.getViewId(getContext(),"msg_list"));
		loadingView = (LoadingView) findViewById(ResourceUtil.getViewId(getContext(),"loading_view"));
		ImageView backButton = (ImageView) findViewById(ResourceUtil.getViewId(getContext(),"user_back"));
		backButton.setImageResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_menu_back"));
		backButton.setOnClickListener(this);

		adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		loadingView.setRetryListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		onRetry();
	}

	@Override
	public void onWindowDetached() {
		backgroundHandler.removeMessages(0);
	}

	/**
	 * Loads page 1 again, from an empty list.
	 */
	@Override
	public void onRetry() {
		// Resetting the page and clearing the rows first stops a second attach, such as after
		// switching accounts, from showing the previous account's messages.
		loadedPage = 0;
		adapter.clear();
		listView.requestLayout();
		// Undoes a setNoLoadMore left by a short page from an earlier load.
		listView.setCanLoadMore();
		loadingView.setLoadStatus(LoadingView.LoadStatus.LOADING);
		backgroundHandler.obtainMessage(0, 1, 0).sendToTarget();
	}

	@Override
	public void onLoadMore() {
		// A failed later page leaves loadedPage unchanged, so the next scroll asks for the same
		// page again.
		backgroundHandler.obtainMessage(0, loadedPage + 1, 0).sendToTarget();
	}

	/**
	 * Message 0 loads page arg1: "page" is the page size and "offset" the page number.
	 */
	@Override
	public void handleBackgroundMessage(Message msg) {
		switch (msg.what) {
		case 0:
			try {
				JSONObject params = new JSONObject();
				params.put("gameId", UserSession.getInstance().getGameId());
				params.put("gameToken", UserSession.getInstance().getToken());
				params.put("page", PAGE_SIZE);
				params.put("offset", msg.arg1);
				String result = HttpApi.getInstance().post("/api/v1/msg/get_list", params.toString());
				MessageListResponse response = null;
				if (null != result) {
					response = new MessageListResponse(new JSONObject(result));
				}
				uiHandler.obtainMessage(0, msg.arg1, 0, response).sendToTarget();
			} catch (Exception e) {
				// An exception, including an unparseable reply, is reported like a missing reply,
				// so the UI side still ends its loading state.
				uiHandler.obtainMessage(0, msg.arg1, 0, null).sendToTarget();
			}
			break;
		}
	}

	/**
	 * A failed first page shows retry; a failed later page can be loaded again by scrolling.
	 */
	@Override
	public void handleUiMessage(Message msg) {
		switch (msg.what) {
		case 0:
			MessageListResponse response = (MessageListResponse) msg.obj;
			List msgs = null;
			if (null != response && response.getRc() == 0 && null != response.getData()) {
				msgs = response.getData().getMsgs();
			}
			// Page 1 drives the LoadingView state; later pages only tell the list that the load is
			// complete.
			if (msg.arg1 == 1) {
				if (null == msgs) {
					loadingView.setLoadStatus(LoadingView.LoadStatus.RETRY);
					// loadedPage stays at 0, so retry starts again from page 1.
					break;
				}
				loadingView.setLoadStatus(msgs.isEmpty() ? LoadingView.LoadStatus.NOMSG : LoadingView.LoadStatus.SUCCESS);
			} else {
				listView.loadComplete();
			}
			if (null != msgs) {
				for (Object item : msgs) {
					MessageListResponse.MessageListData.MessageItem msgItem = (MessageListResponse.MessageListData.MessageItem) item;
					adapter.add(msgItem.getTitle() + "\n" + msgItem.getDesc());
				}
				loadedPage = msg.arg1;
				// A short page means the end. With 11 messages, page 1 gives 10 and page 2 gives
				// 1, and 1 < 10 stops further loads. An empty page 1 shows NOMSG and stops loading
				// as well.
				if (msgs.size() < PAGE_SIZE) {
					listView.setNoLoadMore();
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		if (null != listListener) {
			listListener.onBackClick();
		}
	}

	public void setOnUserMsgListListener(MsgListListener listListener) {
		this.listListener = listListener;
	}

	public interface MsgListListener {
		void onBackClick();
	}
}
