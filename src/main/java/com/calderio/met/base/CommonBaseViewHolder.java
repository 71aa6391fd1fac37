/*
 * Backs one row of a CommonBaseAdater. getViewHolder inflates a new row or takes the holder back
 * from a recycled row's tag, then updates its position. getView caches child lookups by id.
 * setImageByUrl decodes a file on a shared three-thread pool and posts the bitmap to the main
 * thread. mImagePaths holds the last path asked for on each view, so a decode that finishes late
 * for a reused row is thrown away, and setImageResource removes the entry so a pending decode
 * cannot cover the new resource.
 */
package com.calderio.met.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calderio.met.utils.ScreenUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds one row of a CommonBaseAdater: the row root, its position and the child views found so
 * far. The holder is kept in the row's tag and reused with the row.
 */
public class CommonBaseViewHolder {

    /**
     * Shared by every holder in the process, so at most three decodes run at once.
     */
    private static final ExecutorService sLoader = Executors.newFixedThreadPool(3);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final SparseArray<View> mViews = new SparseArray<View>();
    /**
     * Last requested path per view id. Checked on the main thread before a decoded bitmap is
     * shown.
     */
    private final SparseArray<String> mImagePaths = new SparseArray<String>();
    private final View mConvertView;
    private int mPosition;

    private CommonBaseViewHolder(Context ctx, int layoutId, ViewGroup parent) {
        mConvertView = LayoutInflater.from(ctx).inflate(layoutId, parent, false);
        // getViewHolder casts this tag back, so convertViews must come from this class.
        mConvertView.setTag(this);
    }

    public static CommonBaseViewHolder getViewHolder(Context ctx, View convertView, int position,
                                                     int layoutId, ViewGroup parent) {
        CommonBaseViewHolder holder;
        if (convertView == null) {
            holder = new CommonBaseViewHolder(ctx, layoutId, parent);
        } else {
            holder = (CommonBaseViewHolder) convertView.getTag();
        }
        // Reset on every reuse, because a recycled row now stands for a new position.
        holder.mPosition = position;
        return holder;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public View getmConvertView() {
        return mConvertView;
    }

    public int getmPosition() {
        return mPosition;
    }

    public CommonBaseViewHolder setText(int viewId, CharSequence text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }

    public CommonBaseViewHolder setImageResource(int viewId, int resId) {
        ImageView iv = getView(viewId);
        iv.setImageResource(resId);
        mImagePaths.remove(viewId);
        return this;
    }

    /**
     * Decodes the image file at path off the main thread, scaled down to about a third of the
     * screen width, and shows it unless the row has been given another image meanwhile.
     */
    public CommonBaseViewHolder setImageByUrl(final int viewId, final String path) {
        final ImageView iv = getView(viewId);
        mImagePaths.put(viewId, path);
        // Target edge in pixels, for example 1080 / 3 = 360 on a 1080-pixel-wide screen.
        final int size = ScreenUtils.getScreenWidth(iv.getContext()) / 3;
        sLoader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeSampled(path, size);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && path.equals(mImagePaths.get(viewId))) {
                            iv.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
        return this;
    }

    private static Bitmap decodeSampled(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the outWidth and outHeight of the image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while both halved sides stay at or above size. For example, 4000x3000
        // with size 360 gives samples 2, 4 and then 8 (500x375), and stops because 4000/16 = 250.
        // With size 0, or a file that cannot be read (outWidth 0), the sample stays 1.
        while (size > 0 && options.outWidth / (sample * 2) >= size
                && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // Returns null when the file cannot be decoded, and the caller then leaves the view
        // unchanged.
        return BitmapFactory.decodeFile(path, options);
    }
}
