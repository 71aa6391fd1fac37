/*
 * Downloads one image synchronously over HttpURLConnection and decodes it into a Bitmap, returning
 * null on any failure. The caller must run it off the main thread because the connection blocks.
 * The stream and connection are closed in finally whichever way the method ends.
 */
package com.calderio.met.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 用 HttpURLConnection 同步下载图片，须在子线程调用；失败返回 null
 */
public class HttpUrlConnImageLoader {

    private static HttpUrlConnImageLoader httpUrlConnImageLoader;
    private Context mContext;

    private HttpUrlConnImageLoader(Context context) {
        mContext = context;
    }

    public static HttpUrlConnImageLoader getInstance(Context context) {
        if (httpUrlConnImageLoader == null) {
            httpUrlConnImageLoader = new HttpUrlConnImageLoader(context);
        }
        return httpUrlConnImageLoader;
    }

    public Bitmap loadImage(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Allows 15 seconds to connect and 30 seconds between reads before an IOException ends
            // the attempt with null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            // Any status but 200 gives null, including redirects that HttpURLConnection does not
            // follow itself.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = conn.getInputStream();
            // decodeStream returns null for data that is not a decodable image, so null also
            // covers a bad body.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
