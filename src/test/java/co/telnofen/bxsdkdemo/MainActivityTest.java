/*
 * Drives MainActivity under Robolectric through the same intent LaunchActivity sends. It then
 * checks the activity's behaviour by calling the page and chrome callbacks of the inner system
 * WebView directly and reading the shadow's recorded loads, history and started intents. Every
 * test first calls launch, which rebuilds the shared controller, main, web and client fields, so a
 * test that calls launch twice works on a fresh activity the second time. The main looper is idled
 * wherever the asserted effect only appears after queued work runs.
 */
package co.telnofen.bxsdkdemo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used as the ordinary in-app page: it loads in place and lets the back key go back, unlike
     * the login, cart and home pages used elsewhere.
     */
    private static final String PAGE = "http://www.shop.example/wap/tmpl/goods_detail.html";

    /**
     * Reassigned on every launch call; JUnit builds a new test instance per test, so these never
     * carry over between tests.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView web;
    private WebViewClient client;

    /** Starts MainActivity as the launcher does; {@code web} is the system WebView inside the X5 one. */
    private void launch(boolean gotoqq) {
        // Fully setting up the launcher runs its onCreate, whose forward intent the shadow records
        // instead of starting.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The flag is added to that recorded intent, so MainActivity receives the launcher's url
        // extra plus gotoqq.
        Intent next = shadowOf(launch).getNextStartedActivity().putExtra("gotoqq", gotoqq);
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        // findViewById returns the SDK WebView; getView unwraps the android.webkit.WebView that
        // Robolectric shadows, where loads and clients are recorded.
        web = (WebView) ((com.tencent.smtt.sdk.WebView) main.findViewById(R.id.webview)).getView();
        // Read after setup, so this is the client MainActivity installed during onCreate.
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Takes View visibility constants; for example (View.VISIBLE, View.GONE) means spinner shown
     * and error view hidden.
     */
    private void assertShown(int spinner, int error) {
        assertEquals(spinner, main.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(error, main.findViewById(R.id.net_error).getVisibility());
    }

    /**
     * Consumes the next intent MainActivity started; if it started none, getNextStartedActivity
     * returns null and the next line throws.
     */
    private void assertWentOut(String url) {
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse(url), out.getData());
    }

    @Test
    public void launcherOpensHomePageWithSpinner() {
        launch(false);
        assertEquals(Contants.url, shadowOf(web).getLastLoadedUrl());
        assertShown(View.VISIBLE, View.GONE);
    }

    @Test
    public void pageStartShowsSpinnerAndFinishHidesItAndRunsScript() {
        launch(false);
        // The error comes before onPageStarted, so the following assertion checks that starting a
        // page resets the error view to GONE.
        client.onReceivedError(web, -2, "error", PAGE);
        client.onPageStarted(web, PAGE, null);
        assertShown(View.VISIBLE, View.GONE);
        client.onPageFinished(web, PAGE);
        assertShown(View.GONE, View.GONE);
        // onPageFinished passes the hideNodeByJss string to loadUrl, so it becomes the last loaded
        // url.
        assertEquals(main.hideNodeByJss(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsErrorViewThatReloadsOnTap() {
        launch(false);
        client.onPageStarted(web, PAGE, null);
        // The reverse order of the previous test: an error after the start must survive
        // onPageFinished.
        client.onReceivedError(web, -2, "error", PAGE);
        assertShown(View.GONE, View.VISIBLE);
        client.onPageFinished(web, PAGE);
        assertShown(View.GONE, View.VISIBLE);
        // Tapping the error view reloads the page that failed, here PAGE.
        main.findViewById(R.id.net_error).performClick();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // On a fresh activity, this received title alone, with no onReceivedError, also turns on
        // the error view.
        launch(false);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "网页无法打开");
        assertShown(View.GONE, View.VISIBLE);
    }

    @Test
    public void webLinksLoadInPlaceAndOtherSchemesGoOut() {
        launch(false);
        // True means the activity consumed the link and loaded the http URL into the same WebView
        // itself.
        assertTrue(client.shouldOverrideUrlLoading(web, PAGE));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertWentOut("tel:10086");
        // After sending tel: out through ACTION_VIEW, the activity loads Contants.url again in
        // place of PAGE.
        assertEquals(Contants.url, shadowOf(web).getLastLoadedUrl());
        // clearHistory only happens once queued work runs, so 500 ms of looper time passes before
        // the check.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void newWindowSendsItsLinksOut() {
        launch(false);
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // The transport inside resultMsg is how onCreateWindow hands back the new WebView under
        // the android.webkit contract.
        Message resultMsg = Message.obtain(new Handler(getMainLooper()), 0, transport);
        // The arguments are isDialog false and isUserGesture true; returning true accepts the new
        // window.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, resultMsg));
        shadowOf(getMainLooper()).idle();
        WebView opened = transport.getWebView();
        // Even an http link in the new window goes out through ACTION_VIEW instead of loading in
        // place.
        assertTrue(shadowOf(opened).getWebViewClient().shouldOverrideUrlLoading(opened, PAGE));
        assertWentOut(PAGE);
    }

    @Test
    public void pageAfterLoginReturnsToHomePage() {
        launch(false);
        // Seeing the login page start and then another page finish makes the activity load the
        // shop index.
        client.onPageStarted(web, "http://www.shop.example/wap/tmpl/member/login.html", null);
        client.onPageStarted(web, PAGE, null);
        client.onPageFinished(web, PAGE);
        assertEquals("http://www.shop.example/wap/index.html", shadowOf(web).getLastLoadedUrl());
    }

    private boolean press(int keyCode) {
        // Calls onKeyDown directly with a down event and returns whether the activity consumed it.
        return main.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void backKeyGoesBackWhereItCanAndFinishesOnMainPages() {
        launch(false);
        client.onPageStarted(web, PAGE, null);
        // Two history entries with PAGE current, so the WebView can go back once.
        shadowOf(web).pushEntryToHistory(Contants.url);
        shadowOf(web).pushEntryToHistory(PAGE);
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        // Keys other than back are not consumed.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
        // On cart_list, back finishes the activity without another goBack, so the count stays at
        // 1.
        client.onPageStarted(web, "http://www.shop.example/wap/tmpl/cart_list.html", null);
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(main.isFinishing());

        // On a fresh activity with empty history, back on PAGE cannot go back and finishes
        // instead.
        launch(false);
        client.onPageStarted(web, PAGE, null);
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void gotoqqClearsWebViewMarginsOnResume() {
        launch(true);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main.findViewById(R.id.webview).getLayoutParams();
        // Margins are set by hand so that the pause and resume cycle has nonzero values to reset.
        params.topMargin = params.bottomMargin = 48;
        controller.pause().resume();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    public void qqBrowserBannerIsHiddenOnLayout() {
        launch(false);
        TextView banner = new TextView(main);
        // A view showing the banner text is added under the content root; the activity hides it
        // once layout runs.
        banner.setText("QQ浏览器");
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(banner);
        // Idling lets the layout pass and any layout listener run before visibility is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
