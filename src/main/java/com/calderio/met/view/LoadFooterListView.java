/*
 * A ListView that asks a listener for more rows when scrolling stops at the bottom.
 * setOnLoading(true) adds a footer whose loading area is hidden and registers the view as its own
 * scroll listener. onScroll records the position and count. onScrollStateChanged shows the footer
 * and calls onLoad once. loadComplete hides the footer and allows the next load.
 */
package com.calderio.met.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.calderio.met.R;

/**
 * 加载更多的ListView
 * 
 */

public class LoadFooterListView extends ListView implements OnScrollListener {

	private Context context;

	private View footerView;// 底部VIEW

	private int lastVisibleItem;// 最后一个显示的item的位置

	private int totalItemCount;// 总数据

	private boolean isLoading;// 是否正在加载

	private ILoadListener iLoadListener;

	public LoadFooterListView(Context context) {
		this(context, null);
	}

	public LoadFooterListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadFooterListView(Context context, AttributeSet attrs, int defStyle) {// 上拉加载更多listView
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * 设置是否支持上拉加载功能
	 */
	public void setOnLoading(Boolean enabled) {
		// Must run with true before loadComplete is used, since footerView is otherwise null.
		if (enabled) {
			footerView = LayoutInflater.from(context).inflate(R.layout.listview_footer_reflush_layout, null);
			footerView.findViewById(R.id.load_layout).setVisibility(View.GONE);
			this.addFooterView(footerView);
			this.setOnScrollListener(this);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires when idle with the last row, footer included, on screen. isLoading blocks further
		// calls until loadComplete runs.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastVisibleItem == totalItemCount && !isLoading) {// 增加一个isloading的bool值，是为了防止用户在你还在加载数据时点击屏幕，这样去多次执行加载方法的现象。
			isLoading = true;
			footerView.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
			if (iLoadListener != null) {
				iLoadListener.onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// One past the last visible position. Example: first 10, visible 5, total 15 gives 15,
		// which equals the total and allows a load.
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;

	}

	/**
	 * The owner calls this after onLoad has finished fetching; until then no further load can
	 * start.
	 */
	public void loadComplete() {
		isLoading = false;
		footerView.findViewById(R.id.load_layout).setVisibility(View.GONE);
	}

	public interface ILoadListener {
		public void onLoad();
	}

	public void setInterface(ILoadListener iLoadListener) {
		this.iLoadListener = iLoadListener;
	}
}
