/*
 * Volley request that POSTs a multipart form body and delivers the reply as text. Callers fill the
 * entity from getMultiPartEntity() before queueing, because getBody() and getBodyContentType()
 * both read that entity when the request is sent. The content type carries the entity's boundary,
 * so the two must come from the same object.
 */
package com.calderio.met.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * multipart/form-data 的 POST 请求，响应按 UTF-8 原文交出
 */
public class HttpMultipartRequest extends Request<String> {

    private final Response.Listener<String> mListener;
    private final MultipartEntity mMultiPartEntity = new MultipartEntity();

    public HttpMultipartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mListener = listener;
    }

    public MultipartEntity getMultiPartEntity() {
        return mMultiPartEntity;
    }

    @Override
    public String getBodyContentType() {
        return mMultiPartEntity.getContentType();
    }

    @Override
    public byte[] getBody() {
        return mMultiPartEntity.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset only if UTF-8 is reported unsupported.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Runs after parsing succeeds; errors go to the error listener passed to the constructor
        // instead.
        mListener.onResponse(response);
    }
}
