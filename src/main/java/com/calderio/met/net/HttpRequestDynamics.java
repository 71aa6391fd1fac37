package com.calderio.met.net;

import android.content.Context;

import com.android.volley.Response;
import com.calderio.met.model.JSONParamsBaseModel;
import com.calderio.met.model.QueryMetShitModel;
import com.calderio.met.model.ResponseDynamicModel;
import com.calderio.met.model.ResponseNewDynamicModel;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestDynamics {

    private static HttpRequestDynamics httpRequestDynamics;
    private Context mContext;

    public static HttpRequestDynamics getInstance(Context context) {
        if (httpRequestDynamics == null) {
            httpRequestDynamics = new HttpRequestDynamics(context);
        }
        return httpRequestDynamics;
    }

    private HttpRequestDynamics(Context context) {
        mContext = context;
    }

    public void queryDynamics(String JSONString, String url, Response.Listener<ResponseDynamicModel> successListener,
                              Response.ErrorListener errorListener) {

        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(url)
                .clazz(ResponseDynamicModel.class)
                .addParams("data", JSONString)
                .successListener(successListener)
                .errorListener(errorListener)
                .build();
        HttpClientRequest.getInstance(mContext).addRequest(request, "ALL_DYNAMICS");
    }

    public void queryNewsDynaics(String uid, Response.Listener<ResponseNewDynamicModel> successListener
            , Response.ErrorListener errorListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("u_id", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url("http://203.0.113.10:8080/CalderioMET/postquerynewinfo")
                .clazz(ResponseNewDynamicModel.class)
                .addParams("data", jsonObject.toString())
                .successListener(successListener)
                .errorListener(errorListener)
                .build();

        HttpClientRequest.getInstance(mContext).addRequest(request, "QUERY_NEWS_DYNAMIC_TAG");
    }

    /**
     * 删除item
     * @param is_id
     * @param successListener
     * @param errorListener
     */
    public void deleteDynamicInfo(String is_id, Response.Listener<JSONParamsBaseModel> successListener
            , Response.ErrorListener errorListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("is_id", is_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url("http://203.0.113.10:8080/CalderioMET/deleteInfosquare")
                .clazz(JSONParamsBaseModel.class)
                .addParams("data", jsonObject.toString())
                .successListener(successListener)
                .errorListener(errorListener)
                .build();

        HttpClientRequest.getInstance(mContext).addRequest(request, "QUERY_NEWS_DYNAMIC_TAG");

    }

    public void queryMetShit(String uid, String number, Response.Listener<QueryMetShitModel> successListener,
                             Response.ErrorListener errorListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("u_id", uid);
            jsonObject.put("number", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url("http://203.0.113.10:8080/CalderioMET/solrMetshitQuery")
                .clazz(QueryMetShitModel.class)
                .addParams("data", jsonObject.toString())
                .successListener(successListener)
                .errorListener(errorListener)
                .build();

        HttpClientRequest.getInstance(mContext).addRequest(request, "QUERY_MET_SHIT_TAG");
    }
}
