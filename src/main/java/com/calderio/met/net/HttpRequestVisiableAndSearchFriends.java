/*
 * Sends the friend list, keyword search and visibility requests. All three build an
 * HttpRequestJSONBase through one private post with the caller's class, tag and listeners; only
 * the search has a fixed endpoint, while the list and visibility calls take their URL from the
 * caller. The singleton keeps the context from its first getInstant call.
 */
package com.calderio.met.net;

import android.content.Context;

import com.android.volley.Response;

/**
 * 好友列表、按关键字搜索好友、设置好友可见
 */
public class HttpRequestVisiableAndSearchFriends {

    private static HttpRequestVisiableAndSearchFriends httpRequestVisiableAndSearchFriends;
    private Context mContext;

    private HttpRequestVisiableAndSearchFriends(Context context) {
        mContext = context;
    }

    public static HttpRequestVisiableAndSearchFriends getInstant(Context context) {
        if (httpRequestVisiableAndSearchFriends == null) {
            httpRequestVisiableAndSearchFriends = new HttpRequestVisiableAndSearchFriends(context);
        }
        return httpRequestVisiableAndSearchFriends;
    }

    /**
     * 分页获取好友：{"u_id","number"}
     */
    public void queryExploreFriend(String JSONString, String url, String tag, Class<?> clazz,
                                   Response.Listener successListener, Response.ErrorListener errorListener) {
        // Paging is driven by the number field inside the caller's JSON; this method adds nothing
        // to it.
        post(url, JSONString, tag, clazz, successListener, errorListener);
    }

    /**
     * 按关键字搜索好友：{"u_id","name"}
     */
    public void querySearchFriendByKeyWords(String JSONString, String tag, Class<?> clazz,
                                            Response.Listener successListener, Response.ErrorListener errorListener) {
        post(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/searchFriendByKeyWords"), JSONString,
                tag, clazz, successListener, errorListener);
    }

    /**
     * 设置好友是否可见：[{"u_id","username","phonenum","friend_id","visible"}]
     */
    public void queryVisiableFrind(String JSONArrayString, String url, String tag, Class<?> clazz,
                                   Response.Listener successListener, Response.ErrorListener errorListener) {
        // The body is a JSON array of several friends at once, still sent in the single data
        // field.
        post(url, JSONArrayString, tag, clazz, successListener, errorListener);
    }

    /**
     * A null clazz makes HttpRequestJSONBase deliver the raw reply text instead of a parsed
     * object.
     */
    private void post(String url, String data, String tag, Class<?> clazz,
                      Response.Listener successListener, Response.ErrorListener errorListener) {
        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(url)
                .addParams("data", data)
                .clazz(clazz)
                .successListener(successListener)
                .errorListener(errorListener)
                .build();
        HttpClientRequest.getInstance(mContext).addRequest(request, tag);
    }
}
