/*
 * Starts the app. initView checks the saved login flags, and a known user is sent to MainActivity
 * before any layout or EventBus registration happens, so later steps check isAlreadyLogined.
 * Otherwise both buttons first validate the phone number through getPhoneNum and send a JSON body
 * through HttpRequestRegisterAndLogin. A reply counts as success only when errorCode is exactly
 * "000000". A 60-second CountDownTimer keeps the code button disabled between requests. After a
 * good login, saveLoginInfo writes the session to SharedPreferences, MainActivity starts, and a
 * FinishLoginActivityEvent comes back to this activity's own handler to close it.
 */
package com.calderio.met.activity;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.R;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.event.FinishLoginActivityEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.UserLoginOrRegModel;
import com.calderio.met.net.HttpRequestRegisterAndLogin;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.StringUtils;
import com.calderio.met.utils.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 * The start screen. A user already logged in goes straight on to MainActivity; anyone else logs in,
 * or registers, with the phone number and the verification code the server sends.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Sixty seconds, counted down in 1000 ms ticks. The label shows millisUntilFinished / 1000
     * truncated, so 59999 ms reads as 59.
     */
    private static final long CODE_INTERVAL = 60 * 1000;

    private EditText et_phoneNum;
    private EditText et_verifyCode;
    private TextView tv_getCode;
    private TextView tv_login;
    private TextView tv_serviceTreaty;
    private CountDownTimer codeTimer;
    /**
     * Set only by initView. initListener and onDestroy read it so they never touch views that were
     * never inflated or unregister a subscriber that never registered.
     */
    private boolean isAlreadyLogined = false;

    @Override
    public void initView() {
        super.initView();
        if (SharedPreferencedUtils.getBoolean(this, "islogined", false)
                && SharedPreferencedUtils.getString(this, "UserId") != null) {
            // Both the flag and a stored UserId are needed; either one alone still shows the login
            // form.
            isAlreadyLogined = true;
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Returning here skips setContentView, so every view field stays null.
            // BaseActivity.onCreate still calls initListener and initData afterwards.
            return;
        }
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_login);
        et_phoneNum = (EditText) findViewById(R.id.et_phone_num);
        et_verifyCode = (EditText) findViewById(R.id.et_verify_code);
        tv_getCode = (TextView) findViewById(R.id.tv_get_code);
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_serviceTreaty = (TextView) findViewById(R.id.tv_service_treaty);
    }

    @Override
    public void initListener() {
        super.initListener();
        if (isAlreadyLogined) {
            return;
        }
        tv_getCode.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        tv_serviceTreaty.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_get_code:
                getVerifyCode();
                break;
            case R.id.tv_login:
                login();
                break;
            case R.id.tv_service_treaty:
                startActivity(new Intent(this, ServiceTreatyActivity.class));
                break;
        }
    }

    /**
     * @return the phone number typed, or null (after a toast) when it is empty or not a mobile number
     */
    private String getPhoneNum() {
        // The number is trimmed before the empty check, so input made only of spaces counts as
        // empty.
        String phoneNum = et_phoneNum.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNum)) {
            ToastHelper.showToastSafe("请输入手机号");
            return null;
        }
        if (!StringUtils.isMobileNO(phoneNum)) {
            ToastHelper.showToastSafe("手机号格式不正确");
            return null;
        }
        return phoneNum;
    }

    /**
     * 获取验证码
     */
    private void getVerifyCode() {
        String phoneNum = getPhoneNum();
        if (phoneNum == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("phonenum", phoneNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The countdown starts before the request is sent, so the button is already disabled while
        // the request is in flight. Both failure paths call stopCodeTimer to enable it again.
        startCodeTimer();
        HttpRequestRegisterAndLogin.getInstance(mContext).getVerifyCode(json.toString(), new Response.Listener<UserLoginOrRegModel>() {
            @Override
            public void onResponse(UserLoginOrRegModel response) {
                if ("000000".equals(response.errorCode)) {
                    ToastHelper.showToastSafe("验证码已发送");
                    // A server that sends no SMS returns the code itself.
                    if (!TextUtils.isEmpty(response.code)) {
                        // Fills the box so the user can log in without typing the code.
                        et_verifyCode.setText(response.code);
                    }
                } else {
                    stopCodeTimer();
                    ToastHelper.showToastSafe(response.msg != null ? response.msg : "获取验证码失败");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopCodeTimer();
                ToastHelper.showToastSafe("网络错误");
            }
        });
    }

    /**
     * The code button stays disabled for a minute after a request.
     */
    private void startCodeTimer() {
        tv_getCode.setEnabled(false);
        codeTimer = new CountDownTimer(CODE_INTERVAL, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining whole seconds are passed as the format argument of
                // R.string.ns_get_code_again.
                tv_getCode.setText(getString(R.string.ns_get_code_again, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Resets the button in the same way the failure paths do.
                stopCodeTimer();
            }
        }.start();
    }

    private void stopCodeTimer() {
        // stopCodeTimer can run from onFinish and from either failure path. The null check makes a
        // second call only re-enable the button and reset the label.
        if (codeTimer != null) {
            codeTimer.cancel();
            codeTimer = null;
        }
        tv_getCode.setEnabled(true);
        tv_getCode.setText(R.string.ns_get_code);
    }

    /**
     * 登录或注册
     */
    private void login() {
        final String phoneNum = getPhoneNum();
        if (phoneNum == null) {
            return;
        }
        String code = et_verifyCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastHelper.showToastSafe("请输入验证码");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("phonenum", phoneNum);
            json.put("code", code);
            // The push client id, when the push service has given one; a null value leaves the key out.
            json.put("pushtoken", SharedPreferencedUtils.getString(mContext, "GTid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Blocks a second submit while the request is in flight. The button is enabled again only
        // on failure; on success the activity finishes instead.
        tv_login.setEnabled(false);
        HttpRequestRegisterAndLogin.getInstance(mContext).loginOrRegister(json.toString(), new Response.Listener<UserLoginOrRegModel>() {
            @Override
            public void onResponse(UserLoginOrRegModel response) {
                // u_id must be non-null because saveLoginInfo calls u_id.equals.
                if ("000000".equals(response.errorCode) && response.u_id != null) {
                    // The session is saved before MainActivity starts, so MainActivity can read
                    // it.
                    saveLoginInfo(phoneNum, response);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // The handler for this event on this same activity calls finish, which closes
                    // the login screen.
                    EventBus.getDefault().post(new FinishLoginActivityEvent());
                } else {
                    tv_login.setEnabled(true);
                    ToastHelper.showToastSafe(response.msg != null ? response.msg : "登录失败");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                tv_login.setEnabled(true);
                ToastHelper.showToastSafe("网络错误");
            }
        });
    }

    private void saveLoginInfo(String phoneNum, UserLoginOrRegModel model) {
        // The avatar file saved for another account must not show for this one.
        if (!model.u_id.equals(SharedPreferencedUtils.getString(mContext, "UserId"))) {
            SharedPreferencedUtils.setString(mContext, "userAvatorPath", null);
        }
        SharedPreferencedUtils.setString(mContext, "UserId", model.u_id);
        SharedPreferencedUtils.setString(mContext, "username", phoneNum);
        SharedPreferencedUtils.setString(mContext, "token", model.token);
        SharedPreferencedUtils.setString(mContext, "nickName", model.nickname);
        // The thumb URL is used when present; otherwise the small one is saved, which may also be
        // null.
        SharedPreferencedUtils.setString(mContext, "userAvatorThumbUrl", model.thumb != null ? model.thumb : model.small);
        // MainActivity uploads the position once after each fresh login.
        SharedPreferencedUtils.setBoolean(mContext, "isfirstlogin", true);
        // Together with UserId, this is the flag initView checks on the next start.
        SharedPreferencedUtils.setBoolean(mContext, "islogined", true);
    }

    /**
     * 关闭登录界面
     */
    public void onEventMainThread(FinishLoginActivityEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a countdown that is still running, so its ticks stop after the screen is gone.
        if (codeTimer != null) {
            codeTimer.cancel();
        }
        // Only the normal path registered in initView.
        if (!isAlreadyLogined) {
            EventBus.getDefault().unregister(this);
        }
    }
}
