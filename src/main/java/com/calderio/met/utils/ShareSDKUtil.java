/*
 * Opens the ShareSDK one-key share dialog for a piece of text, after showing a toast and
 * initialising the SDK. The title link, site link and URL fields all point at the app's share page
 * through HttpClientRequest.serverUrl. The text depends on the target platform, and the title
 * depends on the exact content.
 */
package com.calderio.met.utils;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.calderio.met.R;
import com.calderio.met.net.HttpClientRequest;

/**
 * ============================================================
 * 描 述：多平台分享 （工具类）
 * ============================================================
 **/
public class ShareSDKUtil {

    /**
     * @param silent   是否进行静默分享
     * @param platform 特定的分享平台名称，为null时不指定平台
     * @param content  分享文本
     */
    public static void share(Context mContext, boolean silent, String platform, String content) {
        ToastHelper.showToastSafe("分享后台进行中...");
        ShareSDK.initSDK(mContext);
        OnekeyShare oks = new OnekeyShare();

        oks.setSilent(silent);

        /**
         * 是否以对话框的样式呈现分享菜单
         */
        oks.setDialogMode();

        //分享文本
        if (SinaWeibo.NAME.equals(platform)) {
            // For Sina Weibo only, the share-page link is also appended to the text itself.
            oks.setText(content +
                    HttpClientRequest.serverUrl("http://203.0.113.10:8080/app/share.jsp"));
        } else {
            oks.setText(content);
        }
        oks.setImageUrl("http://www.share-host.example/icon.png");

        // 指定分享平台，和slient一起使用可以直接分享到指定的平台
        if (platform != null) {
            // With a null platform the user picks the target; a named platform, together with
            // silent sharing, goes straight to that platform.
            oks.setPlatform(platform);
        }

        // 设置分享标题
        if ("缘分！竟然跟TA在这里偶遇了。想要知道更多，就来MET吧！".equals(content)) {
            // The alternative title is used only when content equals this exact sentence; any
            // other text gets the default title.
            oks.setTitle("MET让擦肩而过的遗憾不在!");
        } else {
            oks.setTitle("一起来玩「MET」吧，体验熟人社交新玩法！");
        }
        oks.setTitleUrl(HttpClientRequest.serverUrl("http://203.0.113.10:8080/app/share.jsp"));

        oks.setSite(mContext.getString(R.string.app_name));
        oks.setSiteUrl(HttpClientRequest.serverUrl("http://203.0.113.10:8080/app/share.jsp"));
        oks.setUrl(HttpClientRequest.serverUrl("http://203.0.113.10:8080/app/share.jsp"));
        // 启动分享GUI
        oks.show(mContext);
    }
}
