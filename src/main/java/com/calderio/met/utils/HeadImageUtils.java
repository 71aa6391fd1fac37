package com.calderio.met.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.calderio.met.photo.CropParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Taking, picking, cropping and saving the user's head picture. Results come back to the
 * activity's onActivityResult: 5004 camera, 5002 gallery, 5003 crop.
 */
public class HeadImageUtils {

    public static final int REQUEST_GALLERY = 5002;
    public static final int REQUEST_CROP = 5003;
    public static final int REQUEST_CAMERA = 5004;

    /**
     * The file the camera writes its picture to.
     */
    public static File cameraFile;

    public static void openCameraImage(Activity act) {
        File dir = act.getExternalCacheDir();
        cameraFile = new File(dir != null ? dir : act.getCacheDir(), "camera_head.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        act.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public static void openLocalImage(Activity act) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        act.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Asks for a square crop of uri, returned as a small bitmap in the result's "data" extra.
     */
    public static void cropImage(Activity act, Uri uri) {
        CropParams params = new CropParams();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", params.aspectX);
        intent.putExtra("aspectY", params.aspectY);
        intent.putExtra("outputX", params.outputX);
        intent.putExtra("outputY", params.outputY);
        intent.putExtra("return-data", true);
        act.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Writes bitmap to cacheDir/ICON_name.jpg before returning and stores that path as
     * userAvatorPath.
     */
    public static void selfHeadSave(Context ctx, Bitmap bitmap, String name) {
        File file = new File(ctx.getCacheDir(), "ICON_" + name + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            SharedPreferencedUtils.setString(ctx, "userAvatorPath", file.getPath());
        } catch (IOException e) {
            LogUtils.e("selfHeadSave-->" + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtils.e("selfHeadSave-->" + e.getMessage());
                }
            }
        }
    }
}
