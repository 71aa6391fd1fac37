/*
 * A lazily created singleton that fetches a bitmap through HttpUrlConnImageLoader and, only when
 * that returns a bitmap, hands it to FileUtils.saveFile under its URL.
 */
package com.calderio.met.downloadImage;

import android.content.Context;
import android.graphics.Bitmap;

import com.calderio.met.net.HttpUrlConnImageLoader;
import com.calderio.met.utils.FileUtils;

/**
 * 同步下载头像（须在子线程调用），下载成功后存到 FileUtils.getExternalStorageHeaderPath(url)，
 * 下次可直接从本地读取；失败返回 null
 */
public class ImageLoader {

    private static ImageLoader imageLoader;
    private Context mContext;

    private ImageLoader(Context context) {
        mContext = context;
    }

    public static ImageLoader getInstance(Context context) {
        if (imageLoader == null) {
            // Only the first caller's Context is kept; later ones are ignored.
            imageLoader = new ImageLoader(context);
        }
        return imageLoader;
    }

    public Bitmap loadImage(String url) {
        Bitmap bitmap = HttpUrlConnImageLoader.getInstance(mContext).loadImage(url);
        if (bitmap != null) {
            // Nothing is saved on failure, so the next call downloads again.
            FileUtils.saveFile(url, bitmap);
        }
        return bitmap;
    }
}
