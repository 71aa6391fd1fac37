/*
 * Publishes a text post with at most one image and reports the outcome only through EventBus. It
 * writes the post fields and saved location into JSON, reads the image file into memory, and sends
 * it all in one multipart request. The reply listener parses the result, stores server ids and
 * image URLs into the post model, saves or updates it locally, then posts the success event. Every
 * failure path posts the error event instead, including one before the request is queued.
 */
package com.calderio.met.net;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.event.DeliverNewPostDynamicEvent;
import com.calderio.met.event.NotifyDynamicUploadError;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.PostDynamicModel;
import com.calderio.met.model.ResponseNewDynamicModel;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.SystemUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 发表动态（文字加至多一张图片），结果只通过 EventBus 通知：
 * 成功 DeliverNewPostDynamicEvent，失败 NotifyDynamicUploadError
 */
public class HttpUploadContentWithImage {

    private static HttpUploadContentWithImage uploadContentWithImage;
    private static final String UPLOAD_CONTENT_TAG = "UPLOAD_CONTENT_TAG";
    /**
     * One Gson instance serves every reply listener created by this singleton.
     */
    private Gson gson = new Gson();

    public static HttpUploadContentWithImage getUploadContentImageInstance() {
        if (uploadContentWithImage == null) {
            uploadContentWithImage = new HttpUploadContentWithImage();
        }
        return uploadContentWithImage;
    }

    public void multipartUploadContentWithImage(Context context, final PostDynamicModel pdm) {
        JSONObject json = new JSONObject();
        try {
            json.put("u_id", pdm.getuId());
            json.put("content", pdm.getContentDynamic());
            json.put("location", pdm.getLocation());
            json.put("staytime", pdm.getStayTime());
            json.put("posttime", pdm.getPostTime());
            json.put("nickname", pdm.getNickName());
            json.put("UUID", pdm.getUUID());
            json.put("phonenum", SharedPreferencedUtils.getString(context, "username"));
            // 服务端坐标约定：lon 为纬度，lat 为经度
            json.put("lon", SharedPreferencedUtils.getString(context, "selfLat"));
            json.put("lat", SharedPreferencedUtils.getString(context, "selfLng"));
            json.put("city", SharedPreferencedUtils.getString(context, "city"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpMultipartRequest request = new HttpMultipartRequest(
                HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/postInfo"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ResponseNewDynamicModel model = null;
                        try {
                            model = gson.fromJson(response, ResponseNewDynamicModel.class);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                        // Treats anything other than errorCode "000000" with a content object as
                        // failure, including text that Gson could not parse.
                        if (model == null || !"000000".equals(model.errorCode) || model.content == null) {
                            EventBus.getDefault().post(new NotifyDynamicUploadError());
                            return;
                        }
                        pdm.setIs_id(model.content.is_id);
                        // Marks the local copy as uploaded once the server has assigned it an
                        // is_id.
                        pdm.setIsPostSuccess("0");
                        if (model.content.image != null) {
                            pdm.setContentDynamicUrl(model.content.image);
                            pdm.setContentDynamicThumbUrl(model.content.thumbUrl);
                            pdm.setContentDynamicSmallUrl(model.content.smallUrl);
                        }
                        // A positive id means the post already has a local row, as on a retry, so
                        // it is updated rather than saved twice.
                        if (pdm.getId() > 0) {
                            pdm.update(pdm.getId());
                        } else {
                            pdm.save();
                        }
                        DeliverNewPostDynamicEvent event = new DeliverNewPostDynamicEvent();
                        event.setPdm(pdm);
                        EventBus.getDefault().post(event);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                EventBus.getDefault().post(new NotifyDynamicUploadError());
            }
        });

        // Parts go in the order data, image, version, token; all are written before queueing,
        // because the body is built from this entity when sent.
        MultipartEntity multi = request.getMultiPartEntity();
        multi.addStringPart("data", json.toString());
        if (pdm.getContentDynamicPath() != null) {
            byte[] image = readFile(pdm.getContentDynamicPath());
            // An unreadable image aborts the upload before anything is queued, so only the error
            // event goes out.
            if (image == null) {
                EventBus.getDefault().post(new NotifyDynamicUploadError());
                return;
            }
            multi.addBinaryPart("image", image);
        }
        String version = SystemUtils.getVersionCode(context);
        if (version != null) {
            multi.addStringPart("version", version);
        }
        String token = SharedPreferencedUtils.getString(context, "token");
        if (token != null) {
            multi.addStringPart("token", token);
        }
        HttpClientRequest.getInstance(context).addRequest(request, UPLOAD_CONTENT_TAG);
    }

    /**
     * Reads the whole file into memory in 8 KB chunks, so a 3 MB photo becomes one 3 MB array. Any
     * IOException, including a missing file, gives null.
     */
    private static byte[] readFile(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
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
        }
    }
}
