/*
 * Shows a refreshable, pageable list of posts for the friend named in the FRIEND_ID extra, or for
 * the stored user when no friend is given. Each request runs on an AsncyTaskGetInfos thread
 * through HttpRequestDynamics, and its reply is merged into dynamicsList: a reply with number "0"
 * first clears the list, pull-to-refresh prepends, and load-more appends. The isLoad, isLoadFlag,
 * isLoadMore and isRefreshRequest flags are shared between the UI callbacks and the request
 * thread; they block overlapping requests and decide how each reply is handled. Event bus events
 * redraw the list, drop a removed item or reload from scratch. A layout listener detects the soft
 * keyboard and scrolls the comment row above it.
 */
package com.calderio.met.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.R;
import com.calderio.met.adapter.DynamicsListPersonalAdapter;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.dialog.OperateDialog;
import com.calderio.met.event.NotifyDynamicUpdateAfterDelEvent;
import com.calderio.met.event.NotifyDynamicsListReflush;
import com.calderio.met.event.RefreshDynamicEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.CommentPraise;
import com.calderio.met.model.DynamicInfo;
import com.calderio.met.model.ResponsePersonalDynamicModel;
import com.calderio.met.net.HttpRequestDynamics;
import com.calderio.met.net.HttpRequestManager;
import com.calderio.met.utils.DensityUtils;
import com.calderio.met.utils.FrescoConfigConstants;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.utils.UIUtils;
import com.calderio.met.view.LoadFooterListView;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicPersonalInfoActivity extends BaseActivity
		implements SwipeRefreshLayout.OnRefreshListener, HttpRequestManager.CancelDisplayUI,
		LoadFooterListView.ILoadListener {
	private TextView tv_backBtn;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LoadFooterListView listView_dynamics;
	private ImageView img_postDynamicBtn;
	private DynamicsListPersonalAdapter adapter;
	private View emptyContentView;
	private ArrayList<DynamicInfo> dynamicsList;
	List<DynamicInfo> lists = null;
	/**
	 * Offset sent to the server, set to the list size when a request is prepared; "0" means start
	 * over.
	 */
	private String number = 0 + "";
	/**
	 * Time of the newest post, sent only when isRefreshRequest is set.
	 */
	private String postTime = 0 + "";
	private TextView loadNoticeView;
	/**
	 * When non-null, this user's posts are queried instead of u_id's.
	 */
	private String friend_id = null;
	private String u_id = null;
	/**
	 * Set when an AsncyTaskGetInfos is constructed and cleared when its reply or error arrives;
	 * onRefresh and onLoad do nothing while it is set.
	 */
	private boolean isLoad = false;
	/**
	 * Records that the keyboard was open on the previous layout pass, so the input view is
	 * dismissed only when it goes from open to closed.
	 */
	private boolean isShowSoftMethord = false;
	private boolean isRefreshRequest = false;
	/**
	 * Cleared when a load-more returns nothing; after that, onLoad stops sending requests.
	 */
	private boolean isLoadMore = true;
	/**
	 * Marks the pending request as a load-more, which is the only case in which an empty reply
	 * ends paging.
	 */
	private boolean isLoadFlag = false;

	/**
	 * 初始化
	 */
	public void initView() {
		super.initView();
		EventBus.getDefault().register(this);
		Fresco.initialize(this, FrescoConfigConstants.getImagePipelineConfig(this));
		setContentView(R.layout.activity_dynamics_personal);
		listView_dynamics = (LoadFooterListView) findViewById(R.id.listView_dynamics);
		emptyContentView = findViewById(R.id.view_empty_view);
		tv_backBtn = (TextView) findViewById(R.id.tvBtn_back);
		img_postDynamicBtn = (ImageView) findViewById(R.id.img_post_dynamic);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLy_lv);
		swipeRefreshLayout.setVisibility(View.VISIBLE);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_green_light,
				android.R.color.holo_blue_bright, android.R.color.holo_orange_light);
		// 设置刷新图标的位置
		swipeRefreshLayout.setProgressViewOffset(false, 0, DensityUtils.dp2px(this, 50));
		// The spinner is shown at once to cover the first request that initData starts.
		swipeRefreshLayout.setRefreshing(true);
		emptyContentView.setVisibility(View.GONE);
		loadNoticeView = (TextView) findViewById(R.id.load_notice);
		addViewTreeObserver();
	}

	// 对软件盘弹出和消失的监听
	private void addViewTreeObserver() {
		final View view = findViewById(R.id.lineLay);
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// If the root is taller than this view by more than 100 px, the keyboard is taken
				// as open.
				int keyboardGap = view.getRootView().getHeight() - view.getHeight();
				Rect rect = null;
				if (adapter != null)
					rect = adapter.getCommentRect();
				if (keyboardGap > 100) {
					if (rect != null) {
						// Scrolls the comment row so its bottom lands 10dp above the keyboard top,
						// the root height minus the gap. For example, bottom 1500, root 1920, gap
						// 820 and 10dp = 30 px give dy = 1500 - (1100 - 30) = 430.
						int dy = rect.bottom - (view.getRootView().getHeight() - keyboardGap - DensityUtils.dp2px(mContext, 10));
						listView_dynamics.smoothScrollBy(dy, 2000);
						// The rect is cleared so later layout passes don't scroll the same row
						// again.
						adapter.setNull2CommentRect();
					}
					isShowSoftMethord = true;
				} else {
					if (adapter != null && isShowSoftMethord) {
						adapter.dismissInputView();
					}
					isShowSoftMethord = false;
				}
			}
		});
	}

	/**
	 * 监听事件
	 */
	public void initListener() {
		super.initListener();
		swipeRefreshLayout.setOnRefreshListener(this);
		tv_backBtn.setOnClickListener(this);
		img_postDynamicBtn.setOnClickListener(this);
		listView_dynamics.setInterface(this);
		listView_dynamics.setOnLoading(true);
		listView_dynamics.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard on touch-down, and returning false lets the list still scroll
				// and handle clicks.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
	}

	/**
	 * 数据操作
	 */
	public void initData() {
		super.initData();
		HttpRequestManager.getInstance().setCancelDisplayUI(this);
		u_id = SharedPreferencedUtils.getString(this, "UserId");
		// The launching intent must carry extras, even without FRIEND_ID, or getExtras() returns
		// null here.
		friend_id = getIntent().getExtras().getString("FRIEND_ID", null);
		loadNoticeView.setVisibility(View.VISIBLE);
		// First load: number is "0" and isAddHeader is true, so the list starts empty and the
		// reply stops the spinner.
		new AsncyTaskGetInfos(true).start();
	}

	@Override
	protected void onResume() {
		isLoad = false;
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tvBtn_back:
			finish();
			break;
		case R.id.img_post_dynamic:
			Intent intentNewDynamics = new Intent(this, NewDynamicActivity.class);
			UIUtils.startActivity(intentNewDynamics);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		isLoadFlag = false;
		if (!isLoad) {
			if (dynamicsList == null) {
				dynamicsList = new ArrayList<DynamicInfo>();
			}
			// With items present, the current size is sent with the newest post time, and the
			// reply is prepended, not cleared. For example, with 20 items, number is "20" plus the
			// time of item 0.
			number = "" + dynamicsList.size();
			if (dynamicsList.size() != 0) {
				isRefreshRequest = true;
				postTime = dynamicsList.get(0).getPosttime();// 对于服务器来说按照时间顺序，最新的时间是第一个
			} else {
				isRefreshRequest = false;
				// An empty list sends number "0", so the reply fills the list from scratch.
				postTime = 0 + "";
			}
			new AsncyTaskGetInfos(true).start();
		}
	}

	@Override
	public void onLoad() {
		if (!isLoad) {
			isLoadFlag = true;
			// Once the server has run dry, the footer is released without a request.
			if (!isLoadMore) {
				isLoadFlag = false;
				LogUtils.e("表示服务器已经没有返回数据");
				listView_dynamics.loadComplete();
				return;
			}
			// Load-more sends the current size as the offset and no posttime.
			isRefreshRequest = false;
			number = dynamicsList.size() + "";
			new AsncyTaskGetInfos(false).start();
		} else {
			// A refresh is in flight: its answer is no page, so the footer is released now.
			listView_dynamics.loadComplete();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter = null;
		EventBus.getDefault().unregister(this);
	}

	/*********************************************
	 * 异步获取服务器返回的动态数据
	 ***************************************************/
	class AsncyTaskGetInfos extends Thread {

		boolean isAddHeader = false;

		public AsncyTaskGetInfos(boolean isAddHeader) {
			this.isAddHeader = isAddHeader;
			// isLoad is set on the calling thread before start(), so a second refresh or load
			// can't slip in before run begins.
			isLoad = true;
		}

		@Override
		public void run() {
			JSONObject reqstr = null;
			try {
				reqstr = new JSONObject();
				reqstr.put("number", number);
				if (friend_id != null) {
					reqstr.put("u_id", friend_id);
				} else {
					reqstr.put("u_id", u_id);
				}
				if (isRefreshRequest) {
					reqstr.put("posttime", postTime);
				}
				// Reset after one use, so later requests omit posttime unless onRefresh sets it
				// again.
				isRefreshRequest = false;

			} catch (JSONException e) {
				isRefreshRequest = false;
				LogUtils.e("JSONException-->JSON转化异常");
			}
			HttpRequestDynamics.getInstance(mContext).queryPersonalDynamics(reqstr.toString(),
					com.calderio.met.net.HttpClientRequest.serverUrl("http://203.0.113.28:8080/CalderioMET/postqueryPersonalInfo"), new Response.Listener<ResponsePersonalDynamicModel>() {

						@Override
						public void onResponse(ResponsePersonalDynamicModel response) {
							loadNoticeView.setVisibility(View.GONE);
							// An empty load-more reply marks the end of paging and releases the
							// footer without touching the list.
							if (isLoadFlag && (response.content == null
									|| (response.content != null && response.content.size() == 0))) {
								isLoadMore = false;
								isLoad = false;
								isLoadFlag = false;
								listView_dynamics.loadComplete();
							} else {
								if (dynamicsList == null) {
									dynamicsList = new ArrayList<DynamicInfo>();
								}
								// A refresh answered with no content list is taken as an empty one.
								if (response.content == null) {
									response.content = new ArrayList<DynamicInfo>();
								}
								// number为0时清掉原先的数据
								if ("0".equals(number)) {
									dynamicsList.clear();
								}
								if (isAddHeader) {// 如果是下拉时刷新
									dynamicsList.addAll(0, response.content);// 添加到数据的开头
								} else {
									dynamicsList.addAll(response.content);
								}
								// The adapter is created on the first non-empty reply and is then
								// reused through updateDatas.
								if (dynamicsList.size() > 0) {
									swipeRefreshLayout.setVisibility(View.VISIBLE);
									if (adapter == null) {
										adapter = new DynamicsListPersonalAdapter(DynamicPersonalInfoActivity.this,
												dynamicsList, friend_id);
										adapter.setIsDBData(false);
										listView_dynamics.setAdapter(adapter);
									} else {
										listView_dynamics.setAdapter(adapter);
										adapter.setIsDBData(false);
										adapter.updateDatas(dynamicsList);
									}
								} else {
									// An empty result shows the placeholder view instead of rows.
									emptyContentView.setVisibility(View.VISIBLE);
									listView_dynamics.setEmptyView(emptyContentView);
								}

								// Load-more releases the footer, and refresh stops the swipe
								// spinner; each request finishes only its own indicator.
								if (!isAddHeader) {
									listView_dynamics.setSelection(dynamicsList.size());// 加载更多的时候还是定位到最新添加的一条数据
									listView_dynamics.loadComplete();
								} else {
									swipeRefreshLayout.setRefreshing(false);
								}
								if (response.content.size() == 0) {
									ToastHelper.showToastSafe("无数据更新");
								}
								// isLoad is cleared only after the list and views are updated, so
								// the next request sees the merged data.
								isLoad = false;
								new AsncyDatasToDB(response.content).start();
							}
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// 提示加载失败
							loadNoticeView.setVisibility(View.VISIBLE);
							loadNoticeView.setText("数据加载失败");
							// An error clears every flag and both indicators, so the user can
							// retry with refresh or load.
							isLoadFlag = false;
							isLoad = false;
							isRefreshRequest = false;
							listView_dynamics.loadComplete();
							swipeRefreshLayout.setRefreshing(false);
							ToastHelper.showToastSafe("网络请求异常,请稍后再试");
							LogUtils.e("历史信息请求异常.........");
						}
					});
		}
	}

	class AsncyDatasToDB extends Thread {
		List<DynamicInfo> dynamicsLists = null;

		public AsncyDatasToDB(List<DynamicInfo> dynamicsList) {
			dynamicsLists = dynamicsList;
		}

		@Override
		public void run() {
		}
	}

	@Override
	public void cancelDisplayUI() {
		// The hook registered with HttpRequestManager in initData; it stops both loading
		// indicators.
		swipeRefreshLayout.setRefreshing(false);
		listView_dynamics.loadComplete();
	}

	/** 刷新界面 */
	public void onEventMainThread(RefreshDynamicEvent event) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 删除评论或者删除某一个动态后自动更新列表项数据
	 */
	public void onEventMainThread(NotifyDynamicUpdateAfterDelEvent event) {
		// event.position indexes dynamicsList. If the list becomes empty, the refresh layout is
		// hidden and the empty view is used.
		dynamicsList.remove(event.position);
		if (dynamicsList.size() == 0) {
			swipeRefreshLayout.setVisibility(View.GONE);
			listView_dynamics.setEmptyView(emptyContentView);
		} else {
			swipeRefreshLayout.setVisibility(View.VISIBLE);
			adapter.updateDatas(dynamicsList);
			// Positions the list on the row above the one removed.
			listView_dynamics.setSelection(event.position - 1);
		}
	}

	/**
	 * Callback stored by setDeleteCommentInterface and invoked by the dialog's delete entry.
	 */
	public interface DeleteCommentInterface {
		public void deleteComment(String pid, DynamicInfo model, CommentPraise commentPraise);
	}

	private DeleteCommentInterface deleteCommentInterface;

	/**
	 * Offers copy always, and delete only when delId equals the stored UserId. Entry 0 copies
	 * copyText to the clipboard, and entry 1 calls deleteCommentInterface if one is set.
	 * commentPraise must be non-null because getPid is read first.
	 */
	public void showOperateDialog(final String delId, final String copyText, final DynamicInfo model,
			final CommentPraise commentPraise) {
		final String pid = commentPraise.getPid();
		String[] names = null;
		if (delId != null && delId.equals(SharedPreferencedUtils.getString(mContext, "UserId"))) {
			names = new String[] { "复制", "删除" };
		} else {
			names = new String[] { "复制" };
		}
		OperateDialog dialog = new OperateDialog(mContext, names, new OperateDialog.DialogClickListener() {
			@Override
			public void click(View v, int position) {
				switch (position) {
				case 0:
					ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clipData = ClipData.newPlainText("copy_text", copyText);
					cmb.setPrimaryClip(clipData);
					break;
				case 1:
					if (deleteCommentInterface != null) {
						deleteCommentInterface.deleteComment(pid, model, commentPraise);
					}
					break;
				default:
					break;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Full reload: number "0" clears the list on reply, no posttime is sent, and the spinner is
	 * shown until the reply arrives.
	 */
	public void onEventMainThread(NotifyDynamicsListReflush event) {
		swipeRefreshLayout.setRefreshing(true);
		swipeRefreshLayout.setVisibility(View.VISIBLE);
		isRefreshRequest = false;
		number = 0 + "";
		new AsncyTaskGetInfos(true).start();
	}

	public void setDeleteCommentInterface(DeleteCommentInterface deleteCommentInterface) {
		this.deleteCommentInterface = deleteCommentInterface;
	}
}
