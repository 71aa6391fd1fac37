package com.calderio.met.net;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * HTTP请求队列
 */
public class HttpClientRequest {

    public RequestQueue mRequestQueue;//请求队列
    private static HttpClientRequest mInstance;
    private static Context mContext;

    private HttpClientRequest(Context context) {
        mContext = context;
        mRequestQueue = getRequestQueue();

    }

    public static HttpClientRequest getInstance(Context context) {
        if (mInstance == null) {
            synchronized (HttpClientRequest.class) {
                if (mInstance == null) {
                    mInstance = new HttpClientRequest(context);
                }
            }
        }
        return mInstance;

    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext(), new OkHttpStack());
        }
        return mRequestQueue;
    }

    /*
    请求队列得到请求的实例之后，将其添加到请求队列之中
     */
    public <T> void addRequest(Request<T> realRequest, String tag) {
        realRequest.setTag(tag);
        realRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        getRequestQueue().add(realRequest);
    }

    /**
     * The backend address: the system property "met.server" (scheme://host:port, e.g.
     * http://127.0.0.1:8080) replaces the scheme, host and port of a URL the code names; the path
     * stays as written. Without the property the URL is returned unchanged.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("met.server");
        if (server == null || server.length() == 0) {
            return url;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return server + url.substring(pathStart);
    }
}
