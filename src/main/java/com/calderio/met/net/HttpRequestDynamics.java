/*
 * Wraps each dynamics server call as an HttpRequestJSONBase POST on the shared Volley queue. Each
 * call passes a JSON string as the data parameter and names the model class for the reply.
 * queryDynamics and queryPersonalDynamics take their URL from the caller, while the other methods
 * route fixed endpoints through HttpClientRequest.serverUrl. Some methods build the JSON from ids
 * themselves; others take a ready JSON string. Every request carries a tag that Volley can use to
 * cancel requests in groups.
 */
package com.calderio.met.net;

import android.content.Context;

import com.android.volley.Response;
import com.calderio.met.model.JSONParamsBaseModel;
import com.calderio.met.model.PraiseAndCommentModel;
import com.calderio.met.model.QueryMetShitModel;
import com.calderio.met.model.ResponseDynamicModel;
import com.calderio.met.model.ResponseNewDynamicModel;
import com.calderio.met.model.ResponsePersonalDynamicModel;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestDynamics {

    private static HttpRequestDynamics httpRequestDynamics;
    private Context mContext;

    /**
     * The first call fixes the context used for every later request; contexts passed afterwards
     * are ignored.
     */
    public static HttpRequestDynamics getInstance(Context context) {
        if (httpRequestDynamics == null) {
            httpRequestDynamics = new HttpRequestDynamics(context);
        }
        return httpRequestDynamics;
    }

    private HttpRequestDynamics(Context context) {
        mContext = context;
    }

    /**
     * The url is used exactly as given and does not pass through serverUrl, so callers must apply
     * it themselves if the met.server property should take effect.
     */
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

    /**
     * 个人动态（带图片列表与评论点赞）
     */
    public void queryPersonalDynamics(String JSONString, String url, Response.Listener<ResponsePersonalDynamicModel> successListener,
                                      Response.ErrorListener errorListener) {

        // Same shape as queryDynamics, but it parses into ResponsePersonalDynamicModel and uses
        // its own tag.
        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(url)
                .clazz(ResponsePersonalDynamicModel.class)
                .addParams("data", JSONString)
                .successListener(successListener)
                .errorListener(errorListener)
                .build();
        HttpClientRequest.getInstance(mContext).addRequest(request, "PERSONAL_DYNAMICS");
    }

    public void queryNewsDynaics(String uid, Response.Listener<ResponseNewDynamicModel> successListener
            , Response.ErrorListener errorListener) {
        // The body holds only u_id; if put throws, the exception is printed and an empty object is
        // sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("u_id", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/postquerynewinfo"))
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

        // Only the base model is parsed, so the listener sees just errorCode, flag, times and msg.
        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/deleteInfosquare"))
                .clazz(JSONParamsBaseModel.class)
                .addParams("data", jsonObject.toString())
                .successListener(successListener)
                .errorListener(errorListener)
                .build();

        // Shares QUERY_NEWS_DYNAMIC_TAG with queryNewsDynaics, so cancelling that tag also drops
        // pending deletions.
        HttpClientRequest.getInstance(mContext).addRequest(request, "QUERY_NEWS_DYNAMIC_TAG");

    }

    public void queryMetShit(String uid, String number, Response.Listener<QueryMetShitModel> successListener,
                             Response.ErrorListener errorListener) {
        // u_id and number are sent as strings, exactly as the caller passes them.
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
                .url(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/solrMetshitQuery"))
                .clazz(QueryMetShitModel.class)
                .addParams("data", jsonObject.toString())
                .successListener(successListener)
                .errorListener(errorListener)
                .build();

        HttpClientRequest.getInstance(mContext).addRequest(request, "QUERY_MET_SHIT_TAG");
    }

    /**
     * 点赞 {is_id, duid}、评论 {is_id, puid, content} 或回复 {is_id, puid, huid, hcontent}
     */
    public void sendMsg(String JSONString, Response.Listener<PraiseAndCommentModel> successListener,
                        Response.ErrorListener errorListener) {
        // JSONString is sent unchanged as data, so the caller must build the praise, comment or
        // reply shape.
        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/sendMsg"))
                .clazz(PraiseAndCommentModel.class)
                .addParams("data", JSONString)
                .successListener(successListener)
                .errorListener(errorListener)
                .build();

        HttpClientRequest.getInstance(mContext).addRequest(request, "SEND_MSG_TAG");
    }

    /**
     * 删除评论或取消点赞 {pid}
     */
    public void delCommentOrPraise(String JSONString, Response.Listener<PraiseAndCommentModel> successListener,
                                   Response.ErrorListener errorListener) {
        // Uses the same reply model as sendMsg, PraiseAndCommentModel, under its own tag.
        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/delCommentOrPraise"))
                .clazz(PraiseAndCommentModel.class)
                .addParams("data", JSONString)
                .successListener(successListener)
                .errorListener(errorListener)
                .build();

        HttpClientRequest.getInstance(mContext).addRequest(request, "DEL_COMMENT_OR_PRAISE_TAG");
    }
}
