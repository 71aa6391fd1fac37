package com.calderio.met.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Volley 的网络层，由 OkHttp 执行请求
 */
public class OkHttpStack extends BaseHttpStack {

    private final OkHttpClient mClient;

    public OkHttpStack() {
        mClient = new OkHttpClient();
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        OkHttpClient client = mClient.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        Map<String, String> headers = new HashMap<String, String>();
        headers.putAll(additionalHeaders);
        headers.putAll(request.getHeaders());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        setMethodAndBody(builder, request);

        okhttp3.Response response = client.newCall(builder.build()).execute();
        List<Header> responseHeaders = new ArrayList<Header>();
        Headers okHeaders = response.headers();
        for (int i = 0; i < okHeaders.size(); i++) {
            responseHeaders.add(new Header(okHeaders.name(i), okHeaders.value(i)));
        }
        ResponseBody body = response.body();
        if (body == null) {
            return new HttpResponse(response.code(), responseHeaders);
        }
        return new HttpResponse(response.code(), responseHeaders, (int) body.contentLength(), body.byteStream());
    }

    private static void setMethodAndBody(okhttp3.Request.Builder builder, Request<?> request) throws AuthFailureError {
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                RequestBody postBody = body(request);
                if (postBody != null) {
                    builder.post(postBody);
                } else {
                    builder.get();
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.DELETE:
                builder.method("DELETE", body(request));
                break;
            case Request.Method.POST:
                builder.post(bodyOrEmpty(request));
                break;
            case Request.Method.PUT:
                builder.put(bodyOrEmpty(request));
                break;
            case Request.Method.PATCH:
                builder.patch(bodyOrEmpty(request));
                break;
            case Request.Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private static RequestBody body(Request<?> request) throws AuthFailureError {
        byte[] content = request.getBody();
        if (content == null) {
            return null;
        }
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), content);
    }

    private static RequestBody bodyOrEmpty(Request<?> request) throws AuthFailureError {
        RequestBody body = body(request);
        return body != null ? body : RequestBody.create(null, new byte[0]);
    }
}
