package com.calderio.met.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Bitmaps from views, resources and bytes.
 */
public class BitmapUtil {

    /**
     * Draws a view that need not be attached to a window into a bitmap of its natural size.
     */
    public static Bitmap getViewLayoutToBitmap(Context ctx, View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Drawable int2Drawable(Context ctx, int resId) {
        return ctx.getResources().getDrawable(resId);
    }

    /**
     * JPEG bytes of bm; no bytes when bm is null.
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        if (bm == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
