/*
 * Shows the terms-of-service page in a web view, with a loading toast while it loads. The base
 * activity's lifecycle calls initView to inflate the layout and find views, then initData to set
 * the title and start loading. initData checks the network first: offline, it only shows a toast,
 * so the loading toast is never created and the page never loads. The web view's client ties page
 * completion to the loading toast, which ends as success when the page finishes or as an error
 * when a load error is reported.
 */
package com.calderio.met.activity;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.utils.DensityUtils;
import com.calderio.met.utils.NetworkManagerUtil;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.view.LoadToast;

/**
 * @TODO　"服务条款"界面
 */
public class ServiceTreatyActivity extends BaseActivity {

    private TextView tvBtn_back;
    private TextView tv_desc_func;
    private WebView wv_treaty;
    private LoadToast lt;

    @Override
    public void initView() {
        super.initView();
        setContentView(R.layout.activity_service_treaty);
        tvBtn_back = (TextView) findViewById(R.id.tvBtn_back);
        tvBtn_back.setOnClickListener(this);
        wv_treaty = (WebView) findViewById(R.id.wv_treaty);
        tv_desc_func = (TextView) findViewById(R.id.tv_desc_func);
        findViewById(R.id.tvBtn_right).setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        super.initData();
        tv_desc_func.setText("服务条款");
        if (!NetworkManagerUtil.isNetworkAvailable(mContext)) {
            ToastHelper.showToastSafe("请检查网络");
        } else {
            // The loading toast is created only on this online path, so the callbacks below are
            // the only code that uses lt and it is always set when they run.
            lt = new LoadToast(ServiceTreatyActivity.this);
            // Moves the toast 251dp down from its default position; dp2px converts that to pixels
            // for the screen density.
            lt.setTranslationY(DensityUtils.dp2px(this, 251));
            lt.setText("加载中 ....");
            lt.setTextColor(Color.WHITE).setBackgroundColor(getResources().getColor(R.color.grays))
                    .setProgressColor(Color.WHITE);
            lt.show();
            // The address goes through serverUrl before loading, so the final address is whatever
            // that method returns for the given one.
            wv_treaty.loadUrl(com.calderio.met.net.HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/contract.jsp"));
            // The client is attached after loadUrl has been called, so the page finish or error
            // reaches these callbacks only if it arrives after this line has run.
            wv_treaty.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    lt.success();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    lt.error();
                }
            });
        }
    }

    @Override
    public void initListener() {
        super.initListener();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvBtn_back:
                finish();
                break;

        }
    }

}
