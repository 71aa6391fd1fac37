/*
 * Keeps a weak reference to the last page that registered, so one expired-session reply can stop
 * that page's loading animation. Registering again replaces the previous page. Notifying does
 * nothing if no page registered or the page has been collected.
 */
package com.calderio.met.net;

import java.lang.ref.WeakReference;

/**
 * 请求被统一处理（如账号过期）而页面的监听没有执行时，通知最后登记的页面停止加载动画
 */
public class HttpRequestManager {

    private static HttpRequestManager httpRequestManager;
    private WeakReference<CancelDisplayUI> cancelDisplayUI;

    private HttpRequestManager() {
    }

    public static synchronized HttpRequestManager getInstance() {
        if (httpRequestManager == null) {
            httpRequestManager = new HttpRequestManager();
        }
        return httpRequestManager;
    }

    public void setCancelDisplayUI(CancelDisplayUI cancelDisplayUI) {
        this.cancelDisplayUI = new WeakReference<CancelDisplayUI>(cancelDisplayUI);
    }

    public void notifyCancelDisplayUI() {
        CancelDisplayUI ui = cancelDisplayUI == null ? null : cancelDisplayUI.get();
        if (ui != null) {
            ui.cancelDisplayUI();
        }
    }

    public interface CancelDisplayUI {
        void cancelDisplayUI();
    }
}
