/*
 * Sends the user's saved position and fetches friends by city. Every method builds an
 * HttpRequestJSONBase POST and queues it under its own tag through HttpClientRequest.
 * updateLocation reads everything from preferences saved when locating, while the query methods
 * take the caller's JSON. The singleton keeps the context from its first call.
 */
package com.calderio.met.net;

import android.content.Context;

import com.android.volley.Response;
import com.calderio.met.model.JSONParamsBaseModel;
import com.calderio.met.utils.SharedPreferencedUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传自己的位置；按城市查询好友
 */
public class HttpUpdateMyLocation {

    private static HttpUpdateMyLocation httpUpdateMyLocation;
    private Context mContext;

    private HttpUpdateMyLocation(Context context) {
        mContext = context;
    }

    public static HttpUpdateMyLocation getHttpUpdateMyLocation(Context context) {
        if (httpUpdateMyLocation == null) {
            httpUpdateMyLocation = new HttpUpdateMyLocation(context);
        }
        return httpUpdateMyLocation;
    }

    /**
     * 位置取自定位时保存的偏好。服务端的坐标约定：键 lon 存纬度，键 lat 存经度
     * （读取处都是 new LatLng(lon, lat)），所以这里 lon = selfLat，lat = selfLng。
     */
    public void updateLocation(Response.Listener<JSONParamsBaseModel> successListener, Response.ErrorListener errorListener) {
        // With org.json, putting a null value removes the key, so any preference that reads as
        // null is left out of the body.
        JSONObject json = new JSONObject();
        try {
            json.put("u_id", SharedPreferencedUtils.getString(mContext, "UserId"));
            json.put("lon", SharedPreferencedUtils.getString(mContext, "selfLat"));
            json.put("lat", SharedPreferencedUtils.getString(mContext, "selfLng"));
            json.put("city", SharedPreferencedUtils.getString(mContext, "city"));
            json.put("district", SharedPreferencedUtils.getString(mContext, "district"));
            json.put("address", SharedPreferencedUtils.getString(mContext, "address"));
            json.put("myLocation", SharedPreferencedUtils.getString(mContext, "myLocation"));
        } catch (JSONException e) {
            // Only a null key or a non-finite number makes put throw; after catching it the
            // request is still sent with whatever was added.
            e.printStackTrace();
        }
        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/updateLocation"))
                .clazz(JSONParamsBaseModel.class)
                .addParams("data", json.toString())
                .successListener(successListener)
                .errorListener(errorListener)
                .build();
        HttpClientRequest.getInstance(mContext).addRequest(request, "UPDATE_LOCATION_TAG");
    }

    /**
     * 城市内的好友（地图放大到城市街道级时）：{"u_id","city"}
     */
    public <T> void reqyestSmallInfoDatas(String JSONString, Class<T> clazz, Response.Listener<T> successListener,
                                          Response.ErrorListener errorListener) {
        // The caller's class decides the reply type, and the generic parameter ties it to the
        // listener's type.
        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/queryCityFriend"))
                .clazz(clazz)
                .addParams("data", JSONString)
                .successListener(successListener)
                .errorListener(errorListener)
                .build();
        HttpClientRequest.getInstance(mContext).addRequest(request, "SMALL_INFO_TAG");
    }

    /**
     * 城市内好友按位置聚成的组，响应原文：{"errorCode","content":[[...],[...]]}
     */
    public void requestSmallCityData(String JSONString, Response.Listener<String> successListener,
                                     Response.ErrorListener errorListener) {
        // No class is set, so the listener receives the raw text and must parse the nested arrays
        // itself.
        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/smallCityQuery"))
                .addParams("data", JSONString)
                .successListener(successListener)
                .errorListener(errorListener)
                .build();
        HttpClientRequest.getInstance(mContext).addRequest(request, "SMALL_CITY_TAG");
    }
}
