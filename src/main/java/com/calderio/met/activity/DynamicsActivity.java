/*
 * Shows a list of posts, either the public square or one person's posts depending on the FROM
 * extra, in a swipe-to-refresh list with a load-more footer. initData picks the query URL, fills
 * the list at once from cached LitePal rows, then starts a network fetch on a background thread.
 * Each response is merged into the shared dynamicsList and is then written back to the database on
 * another thread. The isLoad flag, number and postTime are shared between the fetch threads and
 * the refresh, load and event handlers. EventBus events remove a deleted post or force a full
 * reload.
 */
package com.calderio.met.activity;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.R;
import com.calderio.met.adapter.DynamicsListAdapter;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.event.DeliverAvatorEvent;
import com.calderio.met.event.NotifyDynamicUpdateAfterDelEvent;
import com.calderio.met.event.NotifyDynamicsListReflush;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.CommentPraise;
import com.calderio.met.model.DynamicInfo;
import com.calderio.met.model.PostDynamicModel;
import com.calderio.met.model.ResponseDynamicModel;
import com.calderio.met.net.HttpRequestDynamics;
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
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class DynamicsActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, LoadFooterListView.ILoadListener {

	private TextView tvBtn_back;
	private TextView tvBtn_right;
	private TextView tv_desc_func;
	private View view_bgNull;
	private LinearLayout ll_search_box;

	/**
	 * Backs the adapter and is shared by the database load, every network response and the delete
	 * handler; its size becomes the offset sent as number.
	 */
	private ArrayList<ResponseDynamicModel.OneOfDynamics> dynamicsList;

	private String queryURL = null;
	/**
	 * Chooses both the server URL and the database filter; it changes only when FROM equals
	 * "query_friend_or_myself".
	 */
	private String flag = "query_all_info";

	List<PostDynamicModel> lists = null;
	/**
	 * Offset sent to the server, as a string. When it is "0", the response replaces the list
	 * instead of being added to it.
	 */
	private String number = "0";
	private String friend_id = null;
	private String friendNickName = null;
	private String from;
	private String u_id = null;
	/**
	 * Set in the AsncyTaskGetInfos constructor and cleared in both the success and the error
	 * callback, so onRefresh and onLoad start nothing while a fetch is pending.
	 */
	private boolean isLoad = false;// 判断是否请求中
	/**
	 * Post time of the newest entry. It is sent only with pull-down requests, and is "0" when the
	 * list is empty.
	 */
	private String postTime = "0";

	private DynamicsListAdapter adapter;
	private LoadFooterListView listView_dynamics;

	private String firendPhoneNum;

	private String Avatorthumb;

	private SwipeRefreshLayout swipeRefreshLayout;
	// 界面的初始化
	@Override
	public void initView() {
		super.initView();
		EventBus.getDefault().register(this);
		u_id = SharedPreferencedUtils.getString(this, "UserId");
		Fresco.initialize(this, FrescoConfigConstants.getImagePipelineConfig(this));
		setContentView(R.layout.activity_dynamics);
		view_bgNull = findViewById(R.id.view_bg_null);
		listView_dynamics = (LoadFooterListView) findViewById(R.id.listView_dynamics);
		tvBtn_back = (TextView) findViewById(R.id.tvBtn_back);
		tv_desc_func = (TextView) findViewById(R.id.tv_desc_func);
		tvBtn_right = (TextView) findViewById(R.id.tvBtn_right);
		ll_search_box = (LinearLayout) findViewById(R.id.ll_search_box);
		ll_search_box.setVisibility(View.GONE);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLy_lv);
		swipeRefreshLayout.setVisibility(View.VISIBLE);
		swipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_red_light, android.R.color.holo_green_light,
				android.R.color.holo_blue_bright, android.R.color.holo_orange_light);
		// The spinner travels from 0 to 50dp, converted to pixels for this screen.
		swipeRefreshLayout.setProgressViewOffset(false, 0, DensityUtils.dp2px(this, 50.0F));
		// Spinner shows from the start; the pull-down fetch begun in initData turns it off in
		// either callback.
		swipeRefreshLayout.setRefreshing(true);
	}

	@Override
	public void initListener() {
		super.initListener();
		swipeRefreshLayout.setOnRefreshListener(this);

		tvBtn_back.setOnClickListener(this);
		tvBtn_right.setOnClickListener(this);
		listView_dynamics.setInterface(this);
		listView_dynamics.setOnLoading(true);
	}

	// 数据的初始化
	@Override
	public void initData() {
		super.initData();
		// getExtras() is used without a null check, so the starting intent must carry extras. The
		// value goes into a static field that every instance shares.
		iconFlag = getIntent().getExtras().getString("CALL_PHONE_OR_DEL_FLAG",
				"NORMAL_FLAG");
		friend_id = getIntent().getExtras().getString("FRIEND_ID", null);
		firendPhoneNum = getIntent().getExtras().getString("FRIEND_PHONE_NUM",
				null);
		friendNickName = getIntent().getExtras().getString("FRIEND_NICKNAME",
				null);
		from = getIntent().getExtras().getString("FROM");
		Avatorthumb = getIntent().getExtras().getString("AVATOR_SAMLL");
		LogUtils.e("friendNickName-->"+friendNickName);
		
		// Posted before any adapter exists; loadDatasFromDB and the first response post it again
		// once an adapter is built in friend-or-myself mode.
		EventBus.getDefault().post(new DeliverAvatorEvent().setAvatorThumbUrl(Avatorthumb).setFrom(from).setPhoneNum(firendPhoneNum).setNickName(friendNickName));

		if ("query_friend_or_myself".equals(from)) {
			flag = "query_friend_or_myself";
		}

		if ("query_friend_or_myself".equals(flag)) {
			queryURL = com.calderio.met.net.HttpClientRequest.serverUrl("http://203.0.113.10:8080/app/postqueryPersonalInfo");
		} else {
			queryURL = com.calderio.met.net.HttpClientRequest.serverUrl("http://203.0.113.10:8080/app/postqueryinfosquare");
		}

		// Cached rows appear first. The fetch then runs with number "0", so its response clears
		// the list and replaces the cached rows.
		loadDatasFromDB(false);
		new AsncyTaskGetInfos(true).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public static String iconFlag = "NORMAL_FLAG";

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Opens NewDynamicActivity to write a post.
		case R.id.tvBtn_right:
			Intent intentNewDynamics = new Intent(this, NewDynamicActivity.class);
			UIUtils.startActivity(intentNewDynamics);
			break;
		case R.id.tvBtn_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		if (!isLoad) {
			 // With 20 entries, number becomes "20", so the response is prepended without clearing
			 // the list.
			 number = ""+dynamicsList.size();
			if (dynamicsList.size() != 0) {
				// Index 0 holds the newest entry, because cached rows are ordered posttime desc
				// and pull-down responses go to the front.
				postTime = dynamicsList.get(0).posttime;
			} else {
				postTime = "0";
			}
			new AsncyTaskGetInfos(true).start();
		}
	}

	@Override
	public void onLoad() {
		if (!isLoad) {
			// Footer load sends only the offset, with no posttime, and the response is appended.
			number = ""+dynamicsList.size();
			new AsncyTaskGetInfos(false).start();
		} else {
			// A refresh is in flight: its answer is no page, so the footer is released now.
			listView_dynamics.loadComplete();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Because the list is cleared first, every offset below is 0, so each query returns the 20
	 * newest matching rows.
	 */
	private void loadDatasFromDB(boolean isLoadMore) {

		if (dynamicsList == null) {
			dynamicsList = new ArrayList<ResponseDynamicModel.OneOfDynamics>();
		}
		dynamicsList.clear();
		LogUtils.e("dynamicsList.size()-->"+dynamicsList.size());
		// In friend-or-myself mode, rows are filtered on fid; square mode takes every cached row.
		if ("query_friend_or_myself".equals(flag)) {
			if (friend_id == null) {
				lists = DataSupport.where("fid = ?", "")
						.order("posttime desc").limit(20)
						.offset((dynamicsList.size())).find(PostDynamicModel.class);
				if (lists == null) {
					lists = new ArrayList<PostDynamicModel>();
				}
			} else {
				lists = DataSupport.where("fid = ?", friend_id)
						.order("posttime desc").limit(20)
						.offset((dynamicsList.size())).find(PostDynamicModel.class);
				if (lists == null) {
					lists = new ArrayList<PostDynamicModel>();
				}
			}

		} else {
			queryURL = com.calderio.met.net.HttpClientRequest.serverUrl("http://203.0.113.10:8080/app/postqueryinfosquare");
			lists = DataSupport.order("posttime desc").limit(20)
					.offset((dynamicsList.size())).find(PostDynamicModel.class);

			if (lists == null) {
				lists = new ArrayList<PostDynamicModel>();
			}
		}

		if (lists != null && lists.size() > 0) {
			for (PostDynamicModel pdm : lists) {
				// OneOfDynamics is an inner class, so each row needs a new outer
				// ResponseDynamicModel instance to create it.
				ResponseDynamicModel.OneOfDynamics dynamic = (new ResponseDynamicModel()).new OneOfDynamics();
				dynamic.content = pdm.getContentDynamic();
				dynamic.thumbUrl = pdm.getContentDynamicThumbUrl();
				dynamic.is_id = pdm.getIs_id();
				dynamic.u_id = pdm.getuId();
				dynamic.posttime = pdm.getPostTime();
				dynamic.staytime = pdm.getStayTime();
				dynamic.location = pdm.getLocation();
				dynamic.nickname = pdm.getNickName();
				dynamic.fid = pdm.getFid();
				dynamic.small = pdm.getImageHeaderUrl();
				dynamic.filePath = pdm.getContentDynamicUrl();
				dynamic.UUID = pdm.getUUID();
				dynamicsList.add(dynamic);
			}
			LogUtils.e("dynamicsList.size()-->"+dynamicsList.size());
		}
		// An empty result hides the list and shows the empty-state view instead.
		if (dynamicsList.size() == 0) {
			swipeRefreshLayout.setVisibility(View.GONE);
			view_bgNull.setVisibility(View.VISIBLE);
		} else {
			swipeRefreshLayout.setVisibility(View.VISIBLE);
			view_bgNull.setVisibility(View.GONE);
			// A new adapter is built on every database load and replaces any earlier one.
			adapter = new DynamicsListAdapter(this, dynamicsList);
			// Only in friend-or-myself mode is the avatar event sent again, to the new adapter.
			if("query_friend_or_myself".equals(from)){
				EventBus.getDefault().post(new DeliverAvatorEvent().setAvatorThumbUrl(Avatorthumb).setFrom(from).setPhoneNum(firendPhoneNum).setNickName(friendNickName));
			}
			listView_dynamics.setAdapter(adapter);
		}
	}

	// 删除动态时候更新界面
	public void onEventMainThread(NotifyDynamicUpdateAfterDelEvent event) {
		// Removes by index, so event.position must be within the list or remove throws.
		dynamicsList.remove(event.position);
		if(dynamicsList.size() == 0){
			swipeRefreshLayout.setVisibility(View.GONE);
			view_bgNull.setVisibility(View.VISIBLE);
		}else{
			swipeRefreshLayout.setVisibility(View.VISIBLE);
			view_bgNull.setVisibility(View.GONE);
			adapter.updateDatas(dynamicsList);
			// Scrolls to the row just above the removed one; for position 0, this passes -1.
			listView_dynamics.setSelection(event.position -1);
		}
	}
	// 收到刷新通知后重新请求列表
	public void onEventMainThread(NotifyDynamicsListReflush event) {
		// Also runs while the list is still empty, so a first post shows up.
		swipeRefreshLayout.setRefreshing(true);
		swipeRefreshLayout.setVisibility(View.VISIBLE);
		view_bgNull.setVisibility(View.GONE);
		// Resetting both values makes the response clear the list before prepending, so it
		// rebuilds from scratch.
		number = "0";
		postTime = "0";
		new AsncyTaskGetInfos(true).start();
	}

	/**
	 * 异步保存网络数据到本地
	 */
	class AsncyDatasToDB extends Thread {

		List<ResponseDynamicModel.OneOfDynamics> dynamicsLists = null;

		public AsncyDatasToDB(List<ResponseDynamicModel.OneOfDynamics> list) {
			dynamicsLists = list; 
 
		}

		@Override
		public void run() {
			for (ResponseDynamicModel.OneOfDynamics dynamic : dynamicsLists) {
				PostDynamicModel model = new PostDynamicModel();
				model.setFid(dynamic.fid);
				model.setIs_id(dynamic.is_id);
				model.setNickName(dynamic.nickname);
				model.setuId(dynamic.u_id);
				model.setPostTime(dynamic.posttime);
				model.setLocation(dynamic.location);
				model.setContentDynamic(dynamic.content);
				model.setIsPostSuccess("0");
				model.setContentDynamicUrl(dynamic.image);
				model.setContentDynamicThumbUrl(dynamic.thumbUrl);
				model.setContentDynamicSmallUrl(dynamic.smallUrl);
				model.setStayTime(dynamic.staytime);
				model.setImageHeaderUrl(dynamic.small);
				// Each stored row gets a new random UUID, even when it later updates an existing
				// row.
				model.setUUID(UUID.randomUUID().toString());
				// Time And Content And NickName
				List<PostDynamicModel> cachedMatches = null;
				// Duplicates are found by matching posttime and content, plus nickname when it is
				// not null.
				String agrs = "posttime = ? and contentdynamic = ?";
				if (dynamic.nickname != null) {
					agrs = agrs + "and nickname= ?";
					cachedMatches = DataSupport.where(agrs, dynamic.posttime,
							dynamic.content, dynamic.nickname).find(
							PostDynamicModel.class);
				} else {
					cachedMatches = DataSupport.where(agrs, dynamic.posttime,
							dynamic.content).find(PostDynamicModel.class);
				}
				// If a match exists, the first match is overwritten only when its is_id is null;
				// otherwise the entry is skipped. With no match, a new row is saved.
				if (cachedMatches != null && cachedMatches.size() > 0) {
					if (cachedMatches.get(0).getIs_id() == null) {
						model.update(cachedMatches.get(0).getId());
					}
				} else
					model.save();
			}

		};
	}

	/**
	 * 进行网络数据请求
	 */
	class AsncyTaskGetInfos extends Thread {
		boolean isAddHeader = false;
		/**
		 * isLoad is set here, on the creating thread before start(), so the guard is already
		 * active when start() returns.
		 */
		public AsncyTaskGetInfos(boolean isAddHeader) {
			this.isAddHeader = isAddHeader;
			isLoad = true;
		}
		@Override
		public void run() {
			// A JSONException is only logged, and the request then goes out with whatever fields
			// were already put.
			JSONObject reqstr = null;
			try {
				reqstr = new JSONObject();
				reqstr.put("number", number);
				// A friend's id, when given, is sent in place of the current user's id.
				if (friend_id != null) {// 加载朋友或者动态
					reqstr.put("u_id", friend_id);
				} else {
					reqstr.put("u_id", u_id);

				}
				if(isAddHeader){
					reqstr.put("posttime", postTime);
				}
			} catch (JSONException e) {
				LogUtils.e("JSONException-->JSON转化异常");
			}

			// Uses the URL chosen in initData, or the square URL that loadDatasFromDB may have set
			// again.
			HttpRequestDynamics.getInstance(mContext).queryDynamics(reqstr.toString(), queryURL, new Response.Listener<ResponseDynamicModel>() {

				@Override
				public void onResponse(ResponseDynamicModel response) {
					if (dynamicsList == null) {
						dynamicsList = new ArrayList<ResponseDynamicModel.OneOfDynamics>();
					}
					
					if("0".equals(number)){
						dynamicsList.clear();
					}
					if (isAddHeader) {// 下拉添加；
						// A pull-down inserts the response at index 0. For example, with 20
						// entries and 3 new ones, the new ones fill indices 0–2 and the old ones
						// move to 3–22.
						dynamicsList.addAll(0, response.content);
					} else {
						dynamicsList.addAll(response.content);
					}
					if (dynamicsList.size() > 0) {
						swipeRefreshLayout.setVisibility(View.VISIBLE);
						view_bgNull.setVisibility(View.GONE);
						// An adapter is created here only when the database load found no rows and
						// so built none.
						if (adapter == null) {
							adapter = new DynamicsListAdapter(DynamicsActivity.this, dynamicsList);
							if("query_friend_or_myself".equals(from)){
								EventBus.getDefault().post(new DeliverAvatorEvent().setAvatorThumbUrl(Avatorthumb).setFrom(from).setPhoneNum(firendPhoneNum).setNickName(friendNickName));
							}
							listView_dynamics.setAdapter(adapter);
						} else {
							listView_dynamics.setAdapter(adapter);
							adapter.updateDatas(dynamicsList);
						}
					}
					// Footer loads scroll to the end and release the footer; pull-down loads only
					// stop the spinner.
					if (!isAddHeader) {// 上拉加载(更新)
						listView_dynamics.setSelection(dynamicsList.size());
						listView_dynamics.loadComplete();
					} else {
						swipeRefreshLayout.setRefreshing(false);
					}
					// An empty response shows a "no new data yet" toast.
					if (response.content.size() == 0) {
						ToastHelper.showToastSafe("暂无最新数据");
					}
					isLoad = false;
					// Only this response's entries are saved, and only after isLoad has been
					// cleared.
					new AsncyDatasToDB(response.content).start();
				}

			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// On error, both the footer and the spinner are released, whichever mode
					// started the fetch.
					isLoad = false;
					listView_dynamics.loadComplete();
					swipeRefreshLayout.setRefreshing(false);
					ToastHelper.showToastSafe("网络请求异常,请稍后再试");
					LogUtils.e("历史信息请求异常.........");
				}
			});
		}
	};

	/**
	 * Callback contract for deleting a comment, given its pid, the DynamicInfo and the
	 * CommentPraise.
	 */
	public interface DeleteCommentInterface {
		public void deleteComment(String pid, DynamicInfo model, CommentPraise commentPraise);
	}
}
