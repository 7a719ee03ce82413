/*
 * Launches the app the way the home screen does, with a MAIN/LAUNCHER intent, and hands
 * LaunchActivity's recorded start intent to MainActivity. It then prints the started class, the
 * WebView's first load and whether the spinner and error views are shown. It asserts nothing, so
 * it fails only if startup throws.
 */
package co.telnofen.bxsdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: launches the app in Robolectric, its host, and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView web = (WebView) ((com.tencent.smtt.sdk.WebView) main.findViewById(R.id.webview)).getView();
        System.out.println("started " + next.getComponent().getShortClassName() + ", WebView loading " + shadowOf(web).getLastLoadedUrl());
        // isShown is true only if the view and every ancestor are visible, unlike getVisibility.
        System.out.println("spinner shown: " + main.findViewById(R.id.spin_kit).isShown());
        System.out.println("error view shown: " + main.findViewById(R.id.net_error).isShown());
    }
}
