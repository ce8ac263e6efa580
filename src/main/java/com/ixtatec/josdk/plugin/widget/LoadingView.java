/*
 * Overlay that shows one of four load states: a progress bar while loading, a retry view, an
 * empty-data panel, or nothing once loaded. Callers drive it through setLoadStatus and learn of a
 * retry tap through RetryListener.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ixtatec.josdk.ResourceUtil;

public class LoadingView extends FrameLayout {

    public enum LoadStatus {
        LOADING,
        RETRY,
        SUCCESS,
        NOMSG
    }

    /**
     * Starts as LOADING, but the children keep the visibility the layout gives them until
     * setLoadStatus is first called.
     */
    private LoadStatus loadStatus = LoadStatus.LOADING;

    private ProgressBar progressBar;
    private View retryView;
    private View noMsgContainer;

    private RetryListener retryListener;

    public LoadingView(Context context) {
        super(context);
        initViews();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(ResourceUtil.getLayoutId(getContext(), "gg_plugin_loading_view_layout"), this);
        progressBar = findViewById(ResourceUtil.getViewId(getContext(), "loading"));
        noMsgContainer = findViewById(ResourceUtil.getViewId(getContext(), "no_msg_container"));
        retryView = findViewById(ResourceUtil.getViewId(getContext(), "retry_view"));
        // A tap only notifies the listener; the status stays RETRY until the caller sets another
        // one, such as LOADING before reloading.
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != retryListener) {
                    retryListener.onRetry();
                }
            }
        });
    }

    /**
     * Each state sets all four visibilities, so calls can come in any order. SUCCESS hides the
     * whole view; the others show it with exactly one child visible, e.g. NOMSG shows only
     * noMsgContainer.
     */
    public void setLoadStatus(LoadStatus loadStatus) {
        this.loadStatus = loadStatus;
        switch (loadStatus) {
            case LOADING:
                this.setVisibility(VISIBLE);
                progressBar.setVisibility(VISIBLE);
                retryView.setVisibility(GONE);
                noMsgContainer.setVisibility(GONE);
                break;
            case RETRY:
                this.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                retryView.setVisibility(VISIBLE);
                noMsgContainer.setVisibility(GONE);
                break;
            case SUCCESS:
                this.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                retryView.setVisibility(GONE);
                noMsgContainer.setVisibility(GONE);
                break;
            case NOMSG:
                this.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                retryView.setVisibility(GONE);
                noMsgContainer.setVisibility(VISIBLE);
                break;

        }
    }

    /**
     * Passing null turns retry taps into no-ops.
     */
    public void setRetryListener(RetryListener listener) {
        retryListener = listener;
    }

    /**
     * Receives taps on the retry view; set it before showing RETRY so a tap is not lost.
     */
    public interface RetryListener {
        void onRetry();
    }

}
