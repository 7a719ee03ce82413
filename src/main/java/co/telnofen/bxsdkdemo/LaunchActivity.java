/*
 * Forwards straight to MainActivity with Contants.url as its "url" extra, then finishes so it
 * leaves no back-stack entry.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class).putExtra("url", Contants.url));
        finish();
    }
}
