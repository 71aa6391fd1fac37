/*
 * Sends the phone-verification, login-or-register and profile-update calls. Each public method
 * passes its JSON text and a fixed endpoint and tag to one private post, which builds an
 * HttpRequestJSONBase parsing the reply into UserLoginOrRegModel and queues it through
 * HttpClientRequest. The singleton keeps the context from its first getInstance call; contexts
 * passed later are ignored.
 */
package com.calderio.met.net;

import android.content.Context;

import com.android.volley.Response;
import com.calderio.met.model.UserLoginOrRegModel;

/**
 * 手机号加验证码登录（新号码即注册），修改个人信息（昵称、定位状态、推送 token）
 */
public class HttpRequestRegisterAndLogin {

    private static HttpRequestRegisterAndLogin httpRequestRegisterAndLogin;
    private Context mContext;

    private HttpRequestRegisterAndLogin(Context context) {
        mContext = context;
    }

    public static HttpRequestRegisterAndLogin getInstance(Context context) {
        if (httpRequestRegisterAndLogin == null) {
            httpRequestRegisterAndLogin = new HttpRequestRegisterAndLogin(context);
        }
        return httpRequestRegisterAndLogin;
    }

    /**
     * 获取验证码：{"phonenum"}，返回的 UserLoginOrRegModel.code 为下发的验证码
     */
    public void getVerifyCode(String JSONString, Response.Listener successListener, Response.ErrorListener errorListener) {
        // The verify code later goes into loginOrRegister together with the same phonenum.
        post(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/getVerifyCode"), JSONString,
                successListener, errorListener, "GET_VERIFY_CODE_TAG");
    }

    /**
     * 登录或注册：{"phonenum","code","pushtoken"?}，返回 u_id、token、nickname、头像及 state（"0" 新用户，"1" 老用户）
     */
    public void loginOrRegister(String JSONString, Response.Listener successListener, Response.ErrorListener errorListener) {
        // The state field tells the caller whether to show new-user setup; an expired token is
        // handled centrally before this listener runs.
        post(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/userLogin"), JSONString,
                successListener, errorListener, "LOGIN_OR_REGISTER_TAG");
    }

    /**
     * 修改个人信息：{"u_id"} 加上 nickname、lbs_state、pushtoken 中要修改的项
     */
    public void modifySelfInfo(String JSONString, Response.Listener successListener, Response.ErrorListener errorListener) {
        post(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/modifySelfInfo"), JSONString,
                successListener, errorListener, "MODIFY_SELF_INFO_TAG");
    }

    /**
     * Every call here uses UserLoginOrRegModel as the reply type, so all three endpoints must
     * reply in that shape for the listener to get typed data.
     */
    private void post(String url, String JSONString, Response.Listener successListener,
                      Response.ErrorListener errorListener, String tag) {
        HttpRequestJSONBase request = new HttpRequestJSONBase
                .RequestBuilder()
                .post()
                .url(url)
                .clazz(UserLoginOrRegModel.class)
                .addParams("data", JSONString)
                .successListener(successListener)
                .errorListener(errorListener)
                .build();
        HttpClientRequest.getInstance(mContext).addRequest(request, tag);
    }
}
