/*
 * Turns broadcasts from the map SDK into feedback. A network-error action shows a toast, and the
 * two key-check actions write error logs. Any other action, not only a success one, shows a
 * connection-success toast.
 */
package com.calderio.met.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.ToastHelper;

/**
 *
 *
 * 百度SDK地理位置坐标 广播接收者
 * 1：联网错误时
 * 2：百度sdk 密钥验证
 * 3：错误码
 *
 *
 */
public class MyBaiduSdkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("network error")) {
            ToastHelper.showToastSafe("网络异常,请检查网络");
        } else if (action.equals("permission check error")) {
            LogUtils.e("百度地图key校验失败,请检查Key值！");
        } else if (action.equals("error_code")) {
            LogUtils.e("key 验证失败广播 intent 中附加信息错误码键");
        } else {
            ToastHelper.showToastSafe("百度地图网络连接成功!");
        }
    }
}
