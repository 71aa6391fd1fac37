/*
 * Handles push broadcasts whose extras carry an integer "action". For 10001 the payload bytes are
 * read as text: "1" raises a notification and posts a MetShitPushEvent marked VISIBLE, "2" posts a
 * NewDynamicNoticeEvent, and other payloads are ignored. For 10002 the client id is saved in
 * shared preferences and sent to the server with the stored user id through modifySelfInfo.
 */
package com.calderio.met.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.event.MetShitPushEvent;
import com.calderio.met.event.NewDynamicNoticeEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.JSONParamsBaseModel;
import com.calderio.met.net.HttpRequestRegisterAndLogin;
import com.calderio.met.utils.NotificationUtil;
import com.calderio.met.utils.SharedPreferencedUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *
 * 个推的广播接收器，我设置的接收的消息：
 *
 * 1   : 你的好友出现在你的附近
 * 2   : 有新的动态
 *
 */
public class IgexinPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String data = "";
        switch (bundle.getInt("action")) {
        	case 10001:	//收到的是个未知消息的数据
                // 获取透传（payload）数据
                byte[] payload = bundle.getByteArray("payload");
                String taskid;
                String messageid;
                if (payload != null) {
                	// The bytes are decoded with the platform default charset. The text must equal
                	// "1" or "2" exactly, so surrounding whitespace or any other content matches
                	// neither branch.
                	data = new String(payload);
                	taskid = bundle.getString("taskid");
                	messageid = bundle.getString("messageid");
                    if("1".equals(data)){
                        String title = "好友出现在您附近!";
                        String text = "MET给您带来一条惊喜，您的好友在你附近出现，点击查看详情。";
                        NotificationUtil.newNotification(title, text);
                        EventBus.getDefault().post(new MetShitPushEvent(MetShitPushEvent.VISIBLE));
                    }else if("2".equals(data)) {
                        EventBus.getDefault().post(new NewDynamicNoticeEvent());
                    }
				}
                break;
                
        	case 10002:
        		//第三方应用需要将CID上传到第三方服务器，并且将当前用户帐号和CID进行关联。
        		//如有必要，在这里可以进行关联的第三方服务器上传操作
        		String cid = bundle.getString("clientid");
        		// The id is stored before the request, so it stays in preferences even if the
        		// upload does not succeed.
        		SharedPreferencedUtils.setString(context, "GTid", cid);
                JSONObject modifyJson = new JSONObject();
                try {
                    // The body has the shape {"u_id": stored user id, "pushtoken": client id}.
                    modifyJson.put("u_id", SharedPreferencedUtils.getString(context, "UserId"));
                    modifyJson.put("pushtoken", cid);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                String jsonParams = modifyJson.toString();
                HttpRequestRegisterAndLogin.getInstance(context).modifySelfInfo(jsonParams, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        // The response object is cast straight to JSONParamsBaseModel, so the
                        // request helper must deliver that type.
                        JSONParamsBaseModel baseModel = (JSONParamsBaseModel) response;
                        String rcode = baseModel.errorCode;
                        if(rcode.equals("000000")){
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        		break;
        	}
        }
}
