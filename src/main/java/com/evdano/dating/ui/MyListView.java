package com.evdano.dating.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdano.dating.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新的列表：在列表顶部下拉并松开后刷新
 */
public class MyListView extends ListView {

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** 手指移动距离与头部移动距离的比例 */
	private static final int RATIO = 2;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private OnRefreshListener refreshListener;
	private View headView;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ProgressBar progressBar;
	private int headContentHeight;
	private int state = DONE;
	private boolean isRecored = false;
	private int startY;
	private String refreshingText;

	public MyListView(Context context) {
		super(context);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = LayoutInflater.from(context).inflate(R.layout.head, null);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		refreshingText = context.getString(R.string.pull_to_refresh_refreshing_label);
		headView.measure(0, 0);
		headContentHeight = Math.max(headView.getMeasuredHeight(), 1);
		headView.setPadding(0, -headContentHeight, 0, 0);
		addHeaderView(headView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setTipsRefreshingText(String text) {
		refreshingText = text;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isAtTop() && state != REFRESHING) {
				isRecored = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isRecored && state != REFRESHING) {
				int pull = (y - startY) / RATIO;
				if (pull > 0) {
					changeHeaderView(pull >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headView.setPadding(0, pull - headContentHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isRecored = false;
			if (state == RELEASE_TO_REFRESH) {
				changeHeaderView(REFRESHING);
				if (refreshListener != null)
					refreshListener.onRefresh();
			} else if (state == PULL_TO_REFRESH) {
				changeHeaderView(DONE);
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/** 列表在顶部：头部可见，或头部收起时第一行在最上面 */
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				|| (getFirstVisiblePosition() == 1 && getChildCount() > 0 && getChildAt(0).getTop() >= 0);
	}

	public void onRefreshComplete() {
		lastUpdatedTextView.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
		changeHeaderView(DONE);
	}

	private void changeHeaderView(int newState) {
		state = newState;
		switch (state) {
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText(refreshingText);
			headView.setPadding(0, 0, 0, 0);
			break;
		case DONE:
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			headView.setPadding(0, -headContentHeight, 0, 0);
			break;
		}
	}
}
