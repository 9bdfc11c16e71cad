/*
 * Full-screen activity that shows a WeChat H5 payment page and closes itself when the user comes
 * back to it. The static `pay` starts it with the url and paytype as extras. `init` reads them and
 * loads the page only for paytype "wxh5", with a Referer header and AlriTraWcWebViewClient
 * handling navigation. The first `onResume` is treated as the launch. A later one calls WeChat's
 * resume callback and finishes the activity.
 */
package com.alritra.gamecenter.android.third;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.wechat.R;

import java.util.HashMap;
import java.util.Map;

public class AlriTraWcActivity extends Activity {
    private static final String KEY_URL = "url";
    private static final String PAY_TYPE = "paytype";
    private String url = null;
    public String paytype = null;
    //activity 重用 onResume 会再次触发
    //这里记录 onResume 第一次是代表界面拉起
    private boolean initResume = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //去掉状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_alritra_h5);

        init(savedInstanceState);
    }

    /**
     * Packs url and paytype into the extras that `init` reads back under the same keys.
     */
    public static void pay(Context context, String url, String paytype) {
        Bundle data = new Bundle();
        data.putString(KEY_URL, url);
        data.putString(PAY_TYPE, paytype);
        Intent wxWap = new Intent(context, AlriTraWcActivity.class);
        wxWap.putExtras(data);
        context.startActivity(wxWap);
    }

    /**
     * Resetting `initResume` here makes the first `onResume` after creation count as the launch.
     */
    protected void init(Bundle savedInstanceState) {
        initResume = true;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey(KEY_URL))
                    url = extras.getString(KEY_URL);
                if (extras.containsKey(PAY_TYPE))
                    paytype = extras.getString(PAY_TYPE);
            }
        }

        // An empty or missing url only logs, and the activity stays open with nothing loaded.
        if (!TextUtils.isEmpty(url)) {
            // Only "wxh5" loads the page. Any other paytype leaves the WebView empty.
            if ("wxh5".equals(paytype)) {
                WebView webView = findViewById(R.id.webview);
                if (webView != null) {
                    // Both fields are cleared once the load is issued.
                    paytype = null;
                    // JavaScript is enabled for the payment page.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new AlriTraWcWebViewClient(this));
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    // The Referer header is sent only with this initial request, not with later
                    // navigations.
                    extraHeaders.put("Referer", "http://open.paygate.example/");
                    webView.loadUrl(url, extraHeaders);
                    url = null;
                }
            }
        } else {
            SDKLog.e("wx wap pay url == " + url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //再次回到界面时通知回调并关闭
        if (!initResume) {
            if (WeChat.get().getResumeCallback() != null) {
                WeChat.get().getResumeCallback().onResume();
            } else {
                SDKLog.e("wx wap pay callback == null");
            }
            finish();
        } else {
            initResume = false;
        }
    }
}
