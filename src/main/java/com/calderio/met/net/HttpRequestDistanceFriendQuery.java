/*
 * Queries friends within a distance: builds a JSON object with u_id and distance, logs it, and
 * queues an HttpRequestJSONBase POST tagged friendQuery whose response class is
 * DistancFriendsModel.
 */
package com.calderio.met.net;

import android.content.Context;

import com.android.volley.Response;
import com.calderio.met.model.DistancFriendsModel;
import com.calderio.met.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按距离查询好友
 */
public class HttpRequestDistanceFriendQuery {

	private static HttpRequestDistanceFriendQuery friendQuery;
	private Context ctx;
	private final String FRIEND_QUERY_TAG = "friendQuery";

	private HttpRequestDistanceFriendQuery(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Only the context from the first call is kept.
	 */
	public static HttpRequestDistanceFriendQuery getInstance(Context ctx) {
		if (friendQuery == null) {
			friendQuery = new HttpRequestDistanceFriendQuery(ctx);
		}
		return friendQuery;
	}

    public void queryDistanceFriends(String u_id, String distance, Response.Listener<DistancFriendsModel> successListener, Response.ErrorListener errorListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("u_id", u_id);
            jsonObject.put("distance", distance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonParams = jsonObject.toString();
        // Logs the exact data payload so it can be compared with what the server received.
        LogUtils.e("上传json 》》》" + jsonObject.toString());
        HttpRequestJSONBase request = new HttpRequestJSONBase.RequestBuilder()
                .post().url(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/userFriendQuery"))
                .addParams("data", jsonParams)
                .clazz(DistancFriendsModel.class).successListener(successListener)
                .errorListener(errorListener).build();
        HttpClientRequest.getInstance(ctx).addRequest(request, FRIEND_QUERY_TAG);
    }
}
