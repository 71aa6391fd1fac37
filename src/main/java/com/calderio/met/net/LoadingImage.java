/*
 * Fetches images through one shared Volley ImageLoader and forwards its callbacks to the abstract
 * response and error methods. The loader is created on first use with the first caller's request
 * queue and an in-memory LRU cache sized to an eighth of the maximum heap. Subclasses supply the
 * handling; download only starts the fetch.
 */
package com.calderio.met.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * 用 Volley 的 ImageLoader（共用请求队列与内存缓存）下载图片。须在主线程调用 download。
 * 未命中缓存时会先以 bitmap 为 null、isImmediate 为 true 回调一次。
 */
public abstract class LoadingImage {

    /**
     * Static, so every LoadingImage shares one loader and one cache.
     */
    private static ImageLoader imageLoader;
    private Context mContext;

    public LoadingImage(Context context) {
        mContext = context;
    }

    public abstract void response(Bitmap bitmap, boolean isImmediate);

    public abstract void error(VolleyError error);

    /**
     * @param maxWidth  0 为不缩放
     * @param maxHeight 0 为不缩放
     */
    public void download(String url, int maxWidth, int maxHeight) {
        // Neither response nor error is called in this case, so callers must not wait for a
        // callback.
        if (url == null) {
            return;// 没有图片地址时什么也不做
        }
        getImageLoader(mContext).get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // On a cache hit the first call already carries the bitmap; otherwise a second
                // call with the bitmap follows once the download finishes.
                response(response.getBitmap(), isImmediate);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error(error);
            }
        }, maxWidth, maxHeight);
    }

    private static synchronized ImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            // Measured in bytes, matching sizeOf below; a 256 MB heap limit gives a 32 MB cache.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            imageLoader = new ImageLoader(HttpClientRequest.getInstance(context).getRequestQueue(),
                    new ImageLoader.ImageCache() {
                        @Override
                        public Bitmap getBitmap(String url) {
                            // Volley looks up its own cache key here, which combines the URL with
                            // the requested size, so one URL at two sizes is cached twice.
                            return cache.get(url);
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            cache.put(url, bitmap);
                        }
                    });
        }
        return imageLoader;
    }
}
