/*
 * Extends ListView with header and footer rows that are inflated and then hidden with negative top
 * padding. The list tracks whether its last row is visible. When scrolling stops or flings at the
 * bottom, it shows the footer, jumps to the end and asks the listener for more rows. The loading
 * flag blocks repeated requests until loadComplete hides the footer again.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtatec.josdk.ResourceUtil;

import java.text.SimpleDateFormat;

public class MyRefreshListView extends ListView implements AbsListView.OnScrollListener {

    private View footerView;
    private View headerView;
    /**
     * Measured once at construction. Its negated value is the top padding that hides the footer.
     */
    private int footerHeight;
    private int headerHeight;

    private final int STATE_NORMAL = 0;
    private final int STATE_RELEASE = 1;
    private final int STATE_REFRESHING = 2;

    private int headerState = STATE_NORMAL;

    private ProgressBar progressBar;
    private TextView stateText;
    private ImageView arrowImage;
    private Animation rotateUp;
    private Animation rotateDown;
    private TextView lastUpdateText;
    private int firstVisibleItem;
    /**
     * Updated on every scroll callback and read in onScrollStateChanged to decide whether to load
     * more.
     */
    private boolean atBottom;

    public MyRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);


        // The header is added before the footer. The list then listens to its own scroll events,
        // which setNoLoadMore and setCanLoadMore turn off and on.
        initHeader();

        initFooter();

        setOnScrollListener(this);
    }

    /**
     * Set when a load starts and cleared only by loadComplete. Until then, further scroll events
     * cannot trigger another load.
     */
    private boolean isLoading = false;// 标识当前加载状态

    // 初始化尾布局
    private void initFooter() {
        // Inflated with no parent, then measured with an unspecified spec to get its natural
        // height before any layout pass. A top padding of minus that height pulls its content out
        // of view.
        footerView = View.inflate(getContext(), ResourceUtil.getLayoutId(getContext(), "gg_plugin_listview_footer"), null);
        // 手动测量当前View的宽高
        footerView.measure(0, 0);
        // 获取测量完之后的高度
        footerHeight = footerView.getMeasuredHeight();


        // 往上提，将footView隐藏起来
        footerView.setPadding(0, -footerHeight, 0, 0);


        // 将布局添加到ListView中
        addFooterView(footerView);
    }

    // 初始化头布局
    private void initHeader() {
        headerView = View.inflate(getContext(),
                ResourceUtil.getLayoutId(getContext(), "gg_plugin_listview_header"),
                null);

        arrowImage = (ImageView) headerView
                .findViewById(ResourceUtil.getViewId(getContext(), "iv_listview_header_arrow"));
        progressBar = (ProgressBar) headerView
                .findViewById(ResourceUtil.getViewId(getContext(), "pb_listview_header"));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(getContext(), "gg_plugin_common_progressbar")));
        stateText = (TextView) headerView
                .findViewById(ResourceUtil.getViewId(getContext(), "tv_listview_header_state"));
        lastUpdateText = (TextView) headerView
                .findViewById(ResourceUtil.getViewId(getContext(),
                        "tv_listview_header_last_update_time"));
        // The timestamp is taken once, when the list is built.
        lastUpdateText.setText("最后刷新时间: " + getLastUpdateTime());

        // 获取 headerView 的宽高
        // 系统提供了一个方式 手动测量view

        headerView.measure(0, 0);
        // measure(0, 0) passes MeasureSpec UNSPECIFIED for both sides, so the view reports the
        // height its content needs.
        headerHeight = headerView.getMeasuredHeight(); // 获取测量后的高度

        // A header 80 px tall gets padding -80, which hides it fully while it stays in the list.
        headerView.setPadding(0, -headerHeight, 0, 0); // 往上提，将headview隐藏起来
        addHeaderView(headerView);

        initAnimations();
    }

    private String getLastUpdateTime() {
        // Formats the current time in the default time zone as year-month-day with a 24-hour
        // clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long currentTime = System.currentTimeMillis();
        String timeString = format.format(currentTime);
        return timeString;
    }

    // 初始化动画
    private void initAnimations() {
        // Turns the arrow half a turn around its own centre over 500 ms. Fill-after keeps it at
        // -180 degrees when done.
        rotateUp = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUp.setDuration(500);
        rotateUp.setFillAfter(true);

        // Starts at -180 degrees, where rotateUp ends, and finishes the full turn to -360, which
        // looks the same as the start.
        rotateDown = new RotateAnimation(-180, -360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDown.setDuration(500);
        rotateDown.setFillAfter(true);
    }

    // 当 listview 状态发生变化时
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 当前状态：是否可以加载更多
        // 当前是否正在加载更多 false

        if ((scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)) {
            // Loads only at the bottom and only when no load is running. A scroll that stops short
            // of the end does nothing.
            if (atBottom && !isLoading) {
                // 加载下一页数据
                // 显示加载更多
                isLoading = true;
                // Zero padding makes the footer visible, and selecting the last position scrolls
                // it into view.
                footerView.setPadding(0, 0, 0, 0);
                setSelection(getCount());
                if (refreshListener != null) {
                    refreshListener.onLoadMore();
                }
            }
        }
    }

    private OnLoadMoreListener refreshListener;


    // 当 listview 滚动时
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        // totalItemCount counts the header and footer too. With 10 data rows the total is 12, so
        // atBottom is true when position 11, the footer, is visible.
        if (getLastVisiblePosition() == totalItemCount - 1) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    public void setOnRefreshListener(OnLoadMoreListener listener) {
        refreshListener = listener;
    }

    /**
     * Hides the footer again and clears isLoading. The owner must call this after each onLoadMore,
     * or no further loads start.
     */
    public void loadComplete() {
        footerView.setPadding(0, -footerHeight, 0, 0);
        isLoading = false;
    }

    public void setNoLoadMore() {
        // With no scroll listener, atBottom stops updating and no loads start until setCanLoadMore
        // reattaches this list.
        setOnScrollListener(null);
    }

    public void setCanLoadMore() {
        setOnScrollListener(this);
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }

    public boolean refreshEnabled = false;
}
