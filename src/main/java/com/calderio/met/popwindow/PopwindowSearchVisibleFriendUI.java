/*
 * Shows a full-screen popup that lists the user's friends, with a search bar that switches between
 * a paged list of all friends and keyword search results. The constructor inflates the layout,
 * wires the listeners and requests the first page. Replies from either request are parsed with
 * Gson into the shared mAllContacts list, which the adapter displays and which invisiableAtPre
 * reorders so entries with status "1" come first. pageSize counts the friends the paged list has
 * received and is sent as the next page's "number". Clearing the search text empties the list,
 * resets pageSize and starts again from "0".
 */
package com.calderio.met.popwindow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.R;
import com.calderio.met.adapter.PopWindowSearchFriendAdapter;
import com.calderio.met.interfaces.DisplayMainActivityHeaderAndFooterLayout;
import com.calderio.met.model.ExploreFriendModel;
import com.calderio.met.model.UserPhoneModel;
import com.calderio.met.net.HttpRequestVisiableAndSearchFriends;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.ScreenUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.view.LoadFooterListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	可见好友搜索框UI类
 */
public class PopwindowSearchVisibleFriendUI implements View.OnClickListener{

	private View currentViewLayout;
	private TextView btn_back;
	private EditText et_searchBar;
	private ImageView btn_clearEtContent;
	private LoadFooterListView listView_friend;
	private ProgressBar progressBar;//初始加载好友进度条
	private ProgressBar searchProgressBar;//搜索好友进度条
	private PopWindowSearchFriendAdapter adapter;
	private View parent;
	//所有好友
	private List<ExploreFriendModel> mAllContacts = new ArrayList<ExploreFriendModel>();
	private PopupWindow popWin;
	private Context mContext;
	private TextView noSearchFriend;
	private List<UserPhoneModel> changeUser = new ArrayList<UserPhoneModel>();
	/**
	 * Grows by the size of each page received. For example, after pages of 20 and 15 friends it is
	 * 35, so the next load-more request sends "35".
	 */
	private int pageSize = 0;//请求的索引值
	
	private DisplayMainActivityHeaderAndFooterLayout displayLayoutInterface;
	
	/**
	 * initView must run before initListener, because the listeners attach to views it looks up.
	 * initDatas runs last: it creates the adapter and starts the first request.
	 */
	public PopwindowSearchVisibleFriendUI(Context context) {
		mContext = context;
		initView();
		initListener();
		initDatas();
	}

	
	private void initView() {
		currentViewLayout = LayoutInflater.from(mContext).inflate(R.layout.popwindow_search_friends, null);
		
		btn_back = (TextView) currentViewLayout.findViewById(R.id.tv_Btn_back);
		et_searchBar = (EditText) currentViewLayout.findViewById(R.id.et_search_friend_name);
		btn_clearEtContent = (ImageView) currentViewLayout.findViewById(R.id.img_clear_et);
		listView_friend = (LoadFooterListView) currentViewLayout.findViewById(R.id.listView_friends);
		listView_friend.setOnLoading(true);
		progressBar = (ProgressBar) currentViewLayout.findViewById(R.id.explore_progressBar);
		noSearchFriend = (TextView) currentViewLayout.findViewById(R.id.no_friend_show);
		searchProgressBar = (ProgressBar) currentViewLayout.findViewById(R.id.explore_progressBar_search);
		
		// The list stays hidden behind the initial spinner until the first reply is handled in
		// requestExplore.
		listView_friend.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		initPopWindow();
	}

	private void initPopWindow() {
		popWin = new PopupWindow(mContext);
		popWin.setContentView(currentViewLayout);
		// The popup covers the whole screen, sized from ScreenUtils.
		popWin.setWidth(ScreenUtils.getScreenWidth(mContext));
		popWin.setHeight(ScreenUtils.getScreenHeight(mContext));
		
		popWin.setFocusable(true);
		popWin.setOutsideTouchable(true);
		
		Drawable drawable = mContext.getResources().getDrawable(R.drawable.bg_gray);
		popWin.setBackgroundDrawable(drawable);
		// On dismissal, displayLayoutInterface is asked to show the host's header and footer
		// again, if one is set.
		popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(null!=displayLayoutInterface){
					displayLayoutInterface.displayHeaderAndFooterLayout();
				}
			}
		});
	}
	
	private void initListener() {
		btn_back.setOnClickListener(this);
		btn_clearEtContent.setOnClickListener(this);
		et_searchBar.setOnClickListener(this);
		
		et_searchBar.addTextChangedListener(mTextWatcher);
		
		listView_friend.setInterface(new LoadFooterListView.ILoadListener() {
			
			@Override
			public void onLoad() {
				// Search results have no next page: only the whole list loads more.
				if(et_searchBar.length()>0){
					listView_friend.loadComplete();
				}else{
					// Sends the count of friends already received as the page value.
					requestExplore(""+pageSize);
				}
			}
		});
	}

	private void initDatas() {
		adapter = new PopWindowSearchFriendAdapter(mContext,mAllContacts);
		
		listView_friend.setAdapter(adapter);
		
		// Loads the first page.
		requestExplore("0");
	}
	
	/**
	 * 分页请求好友数据
	 */
	private void requestExplore(final String pageNum) {
		try {
			JSONObject json = new JSONObject();
			// The request body carries the user id read from shared preferences and the page
			// value.
			json.put("u_id", SharedPreferencedUtils.getString(mContext, "UserId"));
			json.put("number", pageNum);
			String exploreUrl = com.calderio.met.net.HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/friendStateQuery");
			HttpRequestVisiableAndSearchFriends.getInstant(mContext).queryExploreFriend(json.toString(), exploreUrl,"VisibleFriend", null, new Response.Listener() {
				@Override
				public void onResponse(Object response) {
					LogUtils.e("接收到的数据为====="+response.toString());
					try {
						JSONObject json = new JSONObject(response.toString());
						int errorCode = Integer.parseInt(json.getString("errorCode"));
						// A reply without "content" only shows a toast; the list is left as it is.
						if(!json.has("content")){
							ToastHelper.showToastSafe("没有好友了");
						}else{
							String content = json.getString("content");
							if(errorCode == 0){
								Gson gson = new Gson();
								List<ExploreFriendModel> tempList = gson.fromJson(content, new TypeToken<List<ExploreFriendModel>>() {}.getType());
								// Counted before the size check, so an empty page adds 0.
								pageSize += tempList.size();
								if(tempList.size()>0){
									mAllContacts.addAll(tempList);
									invisiableAtPre();
								}else if(mAllContacts.isEmpty()){
									noSearchFriend.setText("没有找到好友!");
									noSearchFriend.setVisibility(View.VISIBLE);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// After any reply that reaches this point, the initial spinner is hidden and
					// the list is shown.
					progressBar.setVisibility(View.GONE);
					listView_friend.setVisibility(View.VISIBLE);
					// Only pages above "0" come from the load-more footer, so only they end its
					// loading state. The first request, "0", was not started by the footer.
					if(Integer.parseInt(pageNum)>0){
						listView_friend.loadComplete();
					}
				}
			}, new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					ToastHelper.showToastSafe("网络错误");
					if(Integer.parseInt(pageNum)>0){
						listView_friend.loadComplete();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 用户输入关键字时，网络请求并更新UI
	 */
	private void searchFriendsByKeyWords(final String keyWord){
		// The spinner shows while the search runs, and the adapter receives the keyword being
		// searched.
		searchProgressBar.setVisibility(View.VISIBLE);
		adapter.setKeyword(keyWord);
		try {
			JSONObject json = new JSONObject();
			json.put("u_id", SharedPreferencedUtils.getString(mContext, "UserId"));
			json.put("name", keyWord);
			HttpRequestVisiableAndSearchFriends.getInstant(mContext).querySearchFriendByKeyWords(json.toString(), "搜索好友", null, new Response.Listener() {
				@Override
				public void onResponse(Object response) {
					searchProgressBar.setVisibility(View.GONE);
					// A reply for an earlier keyword is dropped.
					if(!keyWord.equals(et_searchBar.getText().toString())){
						return;
					}
					try {
						JSONObject jsonObj = new JSONObject(response.toString());
						int errorCode = Integer.parseInt(jsonObj.getString("errorCode"));
						if(!jsonObj.has("content")){
							ToastHelper.showToastSafe("未搜索到好友");
							// A reply without "content" empties the list and shows the "no
							// friends" message.
							mAllContacts.clear();
							adapter.notifyDataSetChanged();
							noSearchFriend.setText("没有找到好友!");
							noSearchFriend.setVisibility(View.VISIBLE);
						}else{
							String content = jsonObj.getString("content");
							if(errorCode==0){
								Gson gson = new Gson();
								List<ExploreFriendModel> tempList = gson.fromJson(content, new TypeToken<List<ExploreFriendModel>>() {}.getType());
								if(tempList.size()>0){
									noSearchFriend.setVisibility(View.GONE);
									// Search results replace the list rather than being appended.
									// pageSize is not touched here; it is reset only when the text
									// is cleared.
									mAllContacts.clear();
									mAllContacts.addAll(tempList);
									invisiableAtPre();
								}else{
									mAllContacts.clear();
									adapter.notifyDataSetChanged();
									noSearchFriend.setText("没有找到好友!");
									noSearchFriend.setVisibility(View.VISIBLE);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					searchProgressBar.setVisibility(View.GONE);
					ToastHelper.showToastSafe("网络错误");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first view passed in is remembered and given to the adapter once. Later calls only show
	 * the popup and reorder the list again.
	 */
	public void showVisibleFriendsPopWin(View v) {
		popWin.showAtLocation(v, Gravity.LEFT, 0, 0);
		if(parent == null){
			parent = v;
			adapter.setParentView(v);
		}
		invisiableAtPre();
	}
	
	/**
	 * 选定的列表永远在未选列表之前
	 */
	private void invisiableAtPre() {
		// This is a stable partition: order within each group is kept. For example, statuses [0,
		// 1a, 0, 1b] become [1a, 1b, 0, 0].
		List<ExploreFriendModel> tempPre = new ArrayList<ExploreFriendModel>();
		List<ExploreFriendModel> tempNext = new ArrayList<ExploreFriendModel>();
		
		for(int i=0;i<mAllContacts.size();i++){
			// A null status falls into the second group, because the comparison is called on the
			// literal.
			if("1".equals(mAllContacts.get(i).status)){
				tempPre.add(mAllContacts.get(i));
			}else{
				tempNext.add(mAllContacts.get(i));
			}
		}
		
		mAllContacts.clear();
		mAllContacts.addAll(tempPre);
		mAllContacts.addAll(tempNext);
		
		// The adapter is notified once, after the list has been rebuilt in place.
		adapter.notifyDataSetChanged();
		
		tempPre.clear();
		tempNext.clear();
	}
	
	public void closeVisibleFriendsPopWin() {
		popWin.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_Btn_back:
			closeVisibleFriendsPopWin();
			break;
		case R.id.img_clear_et:
			// Setting empty text fires afterTextChanged, which reloads the full list from page
			// "0".
			et_searchBar.setText("");
			break;
		case R.id.et_search_friend_name:
			// Tapping the search bar records an analytics event.
			MobclickAgent.onEvent(mContext, "event_self_unvisible_search");
			break;
			
		}
	}

	public TextWatcher mTextWatcher = new TextWatcher() { 
	    private CharSequence temp;
	    private int editStart ; 
	    private int editEnd ; 
	 
	    @Override 
	    public void onTextChanged(CharSequence s, int start, int before, int count) { 
	              temp = s;
	              // count > 0 means characters were inserted. Deleting text does not hide the
	              // button here; afterTextChanged hides it once the text is empty.
	              if(count>0){
	            	  btn_clearEtContent.setVisibility(View.VISIBLE);
	              }
	    } 
	 
	    @Override 
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
	 
	    } 
	 
	    @Override 
	    public void afterTextChanged(Editable s) { 
	        editStart = et_searchBar.getSelectionStart(); 
	        editEnd = et_searchBar.getSelectionEnd(); 
	        // Empty text resets keyword, message, list and pageSize, then reloads the whole list.
	        if(s.length()<=0){
	        	btn_clearEtContent.setVisibility(View.GONE);
	        	// Cleared text shows the whole list again, loaded afresh.
	        	adapter.setKeyword(null);
	        	noSearchFriend.setVisibility(View.GONE);
	        	mAllContacts.clear();
	        	adapter.notifyDataSetChanged();
	        	pageSize = 0;
	        	requestExplore("0");
	        }
	        // Every non-empty change sends its own search. Typing "ab" sends "a" and then "ab".
	        // The "a" reply is dropped in onResponse, because the text no longer equals "a".
	        if(s.length()>0){
	        	searchFriendsByKeyWords(s.toString());
	        }
	    } 
	};
	
	
}
