/*
 * Sends two city queries through the shared Volley queue. Each wraps its arguments in a JSON
 * object, passes it as the data parameter of an HttpRequestJSONBase POST, and routes its fixed
 * endpoint through HttpClientRequest.serverUrl. queryCity sends only the user id and names no
 * response class, so its listeners are raw. queryCityFriends adds the city and names
 * QueryCityFriendModel as the response class.
 */
package com.calderio.met.net;

import android.content.Context;

import com.android.volley.Response;
import com.calderio.met.model.QueryCityFriendModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MET项目
 */
public class HttpRequestCityQuery {
    /**
     * These two tags differ, so each kind of query can be cancelled on its own.
     */
    private  String CITY_QUERY = "cityQuery";
    private  String CITY_FRIEND_QUERY = "cityFriendQuery";
    private static HttpRequestCityQuery cityQuery;
    private Context ctx;

    private HttpRequestCityQuery(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Lazy singleton: the context from the first call is kept, and contexts passed later are
     * ignored.
     */
    public static HttpRequestCityQuery getInstance(Context ctx) {
        if (cityQuery == null) {
            cityQuery = new HttpRequestCityQuery(ctx);
        }
        return cityQuery;
    }
    public void queryCity(String u_id, Response.Listener successListener, Response.ErrorListener errorListener) {
        JSONObject json = new JSONObject();
        try {
            json.put("u_id", u_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonParams = json.toString();
        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/solrCityQuery"))
                .addParams("data",jsonParams)
                .successListener(successListener)
                .errorListener(errorListener)
                .build();
        HttpClientRequest.getInstance(ctx).addRequest(request,CITY_QUERY);
    }

    public void queryCityFriends(String uuid, String city, Response.Listener<QueryCityFriendModel> listener, Response.ErrorListener errorListener) {
        JSONObject json = new JSONObject();
        try {
            json.put("u_id", uuid);
            json.put("city", city);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonParams = json.toString();
        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/queryCityFriend"))
                .addParams("data",jsonParams)
                .clazz(QueryCityFriendModel.class)
                .successListener(listener)
                .errorListener(errorListener)
                .build();
        HttpClientRequest.getInstance(ctx).addRequest(request,CITY_FRIEND_QUERY);
    }
}
