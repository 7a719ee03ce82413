/*
 * Hosts one Tencent X5 WebView that opens the URL passed in the launch intent. A spinner and an
 * error panel are switched by the page callbacks. onCreate reads the extras and calls initWebView,
 * which configures the view, attaches both clients and loads the start URL. The url field holds
 * the last page that started loading; onKeyDown reads it to decide whether Back closes the
 * activity or steps back in history. net_err is raised by onReceivedError and acted on in
 * onPageFinished. isin carries "just left the login page" from onPageStarted to onPageFinished.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {
    /**
     * Read from the launch intent; when true, onResume removes the WebView's top and bottom
     * margins.
     */
    private boolean gotoqq = false;
    private WebChromeClient webChromeClient;
    private WebSettings webSettings;
    private WebView webView;
    /**
     * Set by onReceivedError, cleared by each onPageStarted, and read in onPageFinished to keep
     * the error panel and a retry handler.
     */
    private boolean net_err = false;
    /**
     * True only between onPageStarted and onPageFinished of a page reached from the login page.
     */
    private boolean isin=false;

    private RelativeLayout net_error;
    private SpinKitView spin_kit;

    /**
     * Last URL seen by onPageStarted, or "" before the first load; onKeyDown compares it with the
     * top-level pages.
     */
    private  String url="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This local shadows the field, so the field stays "" until onPageStarted runs.
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        webView=findViewById(R.id.webview);
        net_error=findViewById(R.id.net_error);
        spin_kit=findViewById(R.id.spin_kit);
        initWebView(url);
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(gotoqq) {
            // The casts throw ClassCastException if the parent layout is not a RelativeLayout;
            // that exception is caught and printed.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void initWebView(final String url_top) {
        webView.setDrawingCacheEnabled(true);
        webChromeClient = new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView webView, String s) {

                // An error page titled "网页无法打开" ("page cannot be opened") shows the error panel
                // without setting net_err.
                if("网页无法打开".equals(s)){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(webView, s);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, final boolean isUserGesture, Message resultMsg) {
                Log.e("ssssssss","onCreateWindow");
                WebView targetWebView = new WebView(view.getContext());
                targetWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                         // 新窗口中打开的链接交给外部浏览器处理
                         Intent intent = new Intent();
                         intent.setAction(Intent.ACTION_VIEW);
                         intent.setData(Uri.parse(url));
                         // If no installed app handles the URL, startActivity throws
                         // ActivityNotFoundException.
                         startActivity(intent);
                         return true;
                     }
                });

                // The engine waits for a view to be set on this transport. sendToTarget must come
                // after setWebView.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(targetWebView);
                resultMsg.sendToTarget();
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setAppCacheEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(false);

        webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);
        // Runs after every layout of the window. It hides the first view whose text contains
        // "QQ浏览器", so a view added later is hidden on the next layout pass.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if(outView.size() > 0) {
                    //是否存在QQ浏览器
                    //获取并隐藏qq浏览器
                    View qqBrowserView = outView.get(0);
                    qqBrowserView.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                // A URL starting with "http" (which includes "https") is loaded in place. Anything
                // else, such as "tel:10086", is sent to another app with ACTION_VIEW.
                if (!(url.startsWith("http") || url
                        .startsWith("https"))) {
                    try {
                        Log.e("ssssssss","clearHistory");
                        final Intent in = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(in);
                        // Returns to the start URL, then clears history 500 ms later so the start
                        // page can become the current entry first. Back then cannot reach the page
                        // that held the external link.
                        webView.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();
                            }
                        },500);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                else {
                    webView.loadUrl(url);
                }
                // Returning true in both branches means this code, not the engine, handles every
                // navigation.
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                if (MainActivity.this.url.equals("http://www.shop.example/wap/tmpl/member/login.html")){
                    isin=true;
                }else {
                    isin=false;
                }
                MainActivity.this.url=url;
                Log.e("ssssssss",MainActivity.this.url);
                // Each new load resets the UI: spinner on, error panel off, net_err cleared.
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err=false;
            }

            @Override
            public void onPageFinished(final WebView webView, final String url2) {
                Log.e("ssssssss","onPageFinished");
                super.onPageFinished(webView, url2);
                // Hides the .joint-login element on every page. Where that element is absent,
                // querySelector returns null and the script throws inside the page, leaving the
                // page unchanged.
                webView.loadUrl(hideNodeByJss());
                if(net_err){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    // The handler reloads the URL that failed, and each failed load replaces the
                    // previous handler.
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(url2);
                            Log.e("ssssssss","重新记载网页:"+url2);

                        }
                    });
                }else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
                if(isin){
                    // Redirects to the shop home once the page after login finishes. That load
                    // starts from a page other than login, so isin stays false and the redirect
                    // cannot repeat.
                    webView.loadUrl(Contants.url);
                }
                isin=false;
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(webView, i, s, s1);
                // The spinner and panel change immediately. onPageFinished then uses net_err to
                // keep the panel visible and attach the retry handler.
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err=true;
            }

        });
        webView.loadUrl(url_top);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnvalue=true;
        // On the home, category, cart and member pages, Back closes the activity instead of
        // stepping through history.
        if( keyCode == KeyEvent.KEYCODE_BACK && (Contants.url.equals(url)||"http://www.shop.example/wap/tmpl/product_first_categroy.html".equals(url)||"http://www.shop.example/wap/tmpl/cart_list.html".equals(url)||"http://www.shop.example/wap/tmpl/member/member.html".equals(url))){
            finish();
        }else {
            // Elsewhere, Back goes back one page, or closes the activity when there is no history.
            // Either way the key counts as handled; other keys go to the default handling.
            if  (keyCode  ==  KeyEvent.KEYCODE_BACK)  {
                if  ( webView.canGoBack())  {
                    webView.goBack();
                } else  {
                    finish();
                }
            } else  {
                returnvalue =  super.onKeyDown(keyCode,  event);
            }
        }

        return  returnvalue;
    }
    /**
     * Builds a javascript: URL; passing it to loadUrl runs the script in the current page instead
     * of navigating.
     */
    public String hideNodeByJss(){
        return "javascript:" +
                "(function() { " +
                "var lis = document.querySelector('.joint-login');" +
                "lis.style.visibility=\"hidden\";" +
                "})()";
    }
}
