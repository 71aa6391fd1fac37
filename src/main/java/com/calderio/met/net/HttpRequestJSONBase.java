/*
 * Builds form POST requests for the JSON API and routes their replies. RequestBuilder collects
 * method, URL, params, target class and listeners, and build() adds version and token before
 * constructing the request. On the network thread parseNetworkResponse turns the body into the
 * target class or keeps it as text, and records whether its errorCode equals TOKEN_EXPIRED.
 * deliverResponse then hands the result to the success listener or, for an expired token, logs the
 * user out instead. The flag set while parsing is what delivery reads.
 */
package com.calderio.met.net;

import android.content.Context;
import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.calderio.met.activity.LoginActivity;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.base.BaseApplication;
import com.calderio.met.model.JSONParamsBaseModel;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.SystemUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.utils.UIUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 表单POST请求：主字段 data 为 JSON 字符串。设置了 clazz 时把响应解析成该类的对象交给 successListener，
 * 否则交出响应原文（String）。响应一律按 UTF-8 解码。
 */
public class HttpRequestJSONBase extends Request<Object> {

    /**
     * Compared with the errorCode of every reply, typed or raw; a match diverts the reply away
     * from the page's listener.
     */
    static final String TOKEN_EXPIRED = "060004";

    private final Map<String, String> params;
    private final Class<?> clazz;
    private final Response.Listener listener;
    /**
     * Written in parseNetworkResponse and read later in deliverResponse, carrying the expiry check
     * from parsing to delivery.
     */
    private boolean tokenExpired;

    private HttpRequestJSONBase(RequestBuilder builder) {
        super(builder.method, builder.url, builder.errorListener);
        this.params = builder.params;
        this.clazz = builder.clazz;
        this.listener = builder.successListener;
        // Every call is a POST to a fixed URL with its question in the body: Volley's cache (and
        // its merging of requests in flight under the same URL) would hand one answer to another.
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map as the POST body, so the JSON travels in the data field
        // beside version and token.
        return params;
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, "UTF-8");
            Gson gson = new Gson();
            Object result;
            // With no class the raw text is delivered, for replies whose shape the caller parses
            // itself.
            if (clazz != null) {
                result = gson.fromJson(body, clazz);
            } else {
                result = body;
            }
            tokenExpired = TOKEN_EXPIRED.equals(errorCodeOf(gson, result, body));
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (RuntimeException e) {
            // Gson reports malformed JSON with unchecked exceptions; wrapping them in ParseError
            // sends the failure to the error listener with its cause.
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Finds the errorCode whatever the reply type. A typed result extending JSONParamsBaseModel
     * gives it directly. Otherwise the body is parsed a second time as the base model, so raw-text
     * replies are checked too. An empty body parses to null and yields a null code.
     */
    private static String errorCodeOf(Gson gson, Object result, String body) {
        if (result instanceof JSONParamsBaseModel) {
            return ((JSONParamsBaseModel) result).errorCode;
        }
        try {
            JSONParamsBaseModel base = gson.fromJson(body, JSONParamsBaseModel.class);
            return base == null ? null : base.errorCode;
        } catch (RuntimeException e) {
            return null;// 原文不是 JSON 对象时照原样交出
        }
    }

    /**
     * 账号过期（060004）时不交给页面的监听：回到登录页，并通知页面停止加载动画
     */
    @Override
    protected void deliverResponse(Object response) {
        if (tokenExpired) {
            Context context = BaseApplication.getCurrentAppplicationContext();
            // Because of this flag, only the first expired reply while logged in opens the login
            // page; later ones just stop the loading animation.
            if (SharedPreferencedUtils.getBoolean(context, "islogined", false)) {
                SharedPreferencedUtils.setBoolean(context, "islogined", false);//修改登录状态
                Intent intent = new Intent(context, LoginActivity.class);
                UIUtils.startActivity(intent);
                BaseActivity.killAll(LoginActivity.class);
                ToastHelper.showToastSafe("账号过期,请重新登录");
            }
            // Runs even when already logged out, because the page's listener is skipped and would
            // otherwise never end its loading state.
            HttpRequestManager.getInstance().notifyCancelDisplayUI();
            return;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public static class RequestBuilder {
        /**
         * Stays GET unless post() is called; every caller in these files calls it.
         */
        private int method = Method.GET;
        private String url;
        /**
         * Shared with the built request rather than copied, so later addParams calls on this
         * builder still change that request's params.
         */
        private Map<String, String> params = new HashMap<String, String>();
        private Class<?> clazz;
        private Response.Listener successListener;
        private Response.ErrorListener errorListener;

        public RequestBuilder() {
        }

        public RequestBuilder post() {
            this.method = Method.POST;
            return this;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder addParams(String key, String value) {
            params.put(key, value);
            return this;
        }

        public RequestBuilder clazz(Class<?> clazz) {
            this.clazz = clazz;
            return this;
        }

        public RequestBuilder successListener(Response.Listener successListener) {
            this.successListener = successListener;
            return this;
        }

        public RequestBuilder errorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        /**
         * 与上传头像一样，带上 version 和 token（非空时）
         */
        public HttpRequestJSONBase build() {
            // Added last, so these values replace any version or token given through addParams; a
            // null context skips both.
            Context context = BaseApplication.getCurrentAppplicationContext();
            if (context != null) {
                String version = SystemUtils.getVersionCode(context);
                if (version != null) {
                    params.put("version", version);
                }
                String token = SharedPreferencedUtils.getString(context, "token");
                if (token != null) {
                    params.put("token", token);
                }
            }
            return new HttpRequestJSONBase(this);
        }
    }
}
