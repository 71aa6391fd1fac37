/*
 * Uploads the user's avatar as a multipart request on the shared Volley queue. uploadAvator reads
 * the user id and phone from shared preferences and builds the data JSON and the cached file path.
 * It then calls multipartRequestUpload, which adds the image bytes, and also the app version and
 * login token when they are present. The reply either forces a new login or announces success over
 * EventBus.
 */
package com.calderio.met.net;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.activity.LoginActivity;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.base.BaseApplication;
import com.calderio.met.event.NotifyLoginEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.JSONParamsBaseModel;
import com.calderio.met.utils.BitmapUtil;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.SystemUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.utils.UIUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpMutipartUploadImage {

    private static HttpMutipartUploadImage httpMutipartUploadImage;
    /**
     * Volley tag set on every avatar upload, so pending uploads can be cancelled as one group.
     */
    private String IMAGE_UPLOAD_TAG = "IMAGE_UPLOAD_TAG";
    private Gson gson = new Gson();

    public static HttpMutipartUploadImage getInstance() {
        if (httpMutipartUploadImage == null) {
            httpMutipartUploadImage = new HttpMutipartUploadImage();
        }
        return httpMutipartUploadImage;
    }


    public void multipartRequestUpload(final Context context, String JSONStr, String imagePath) {


        HttpMultipartRequest httpMultipartRequest = new HttpMultipartRequest(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/userAvator"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Only the base fields are parsed, so errorCode alone picks the branch;
                        // any other value, including null, takes the success branch.
                        JSONParamsBaseModel responseData = gson.fromJson(response, JSONParamsBaseModel.class);
                        if (HttpRequestJSONBase.TOKEN_EXPIRED.equals(responseData.errorCode)) {
                            SharedPreferencedUtils.setBoolean(context, "islogined", false);//修改登录状态
                            Intent intent = new Intent(context, LoginActivity.class);
                            UIUtils.startActivity(intent);
                            BaseActivity.killAll(LoginActivity.class);
                            ToastHelper.showToastSafe("账号过期,请重新登录");
                        } else {

                            EventBus.getDefault().post(new NotifyLoginEvent());
                            ToastHelper.showToastSafe("修改成功");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both toasts show in turn on any Volley error; the only retry is the one set in
                // addRequest, with a 120-second timeout.
                ToastHelper.showToastSafe("网络异常，头像上传失败");
                ToastHelper.showToastSafe("修改失败");

            }
        });

        MultipartEntity multi = httpMultipartRequest.getMultiPartEntity();
        multi.addStringPart("data", JSONStr);
        // The bytes sent come from the decoded Bitmap passed through BitmapUtil.Bitmap2Bytes, not
        // straight from the file.
        multi.addBinaryPart("avator", BitmapUtil.Bitmap2Bytes(BitmapFactory.decodeFile(imagePath)));
        String version = SystemUtils.getVersionCode(BaseApplication.getCurrentAppplicationContext());
        // The version and token parts are added only when non-null, so the upload still goes out
        // without them.
        if (version != null) {
            multi.addStringPart("version", version);
        }
        String token = SharedPreferencedUtils.getString(BaseApplication.getCurrentAppplicationContext(), "token");
        if (token != null) {
            multi.addStringPart("token", token);
        }
        HttpClientRequest.getInstance(context).addRequest(httpMultipartRequest, IMAGE_UPLOAD_TAG);
    }

    /**
     * The path comes from the cache directory and the stored user id, e.g. id 42 gives
     * <cache>/ICON_42.jpg; the image is read from there, so it must be saved there first.
     */
    public void uploadAvator(Context mContext) {
        String uid = SharedPreferencedUtils.getString(mContext, "UserId");
        String phoneNum = SharedPreferencedUtils.getString(mContext, "username");
        //ICON_UUID.jpg

        String pathName = mContext.getCacheDir().getPath() + "/ICON_" + uid + ".jpg";
        JSONObject json = new JSONObject();
        try {
            json.put("u_id", uid);
            json.put("phonenum", phoneNum);
            String jsonStr = json.toString();
            multipartRequestUpload(mContext, jsonStr, pathName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
