/*
 * Startup screen that writes a session marker to the log, hides any action bar and starts
 * Crashlytics through Fabric. After 300 ms it opens MainActivity_ and finishes itself. Any data
 * URI on the launching intent is copied onto the new intent, so it reaches the main screen.
 */
package net.zenritra.beatplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.selvevel.lib.log.KLog;

import io.fabric.sdk.android.Fabric;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_intro)
public class IntroActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    KLog.e("");
    KLog.e("");
    KLog.e("=========================================== NEW SESSION ===========================================");

    if (getSupportActionBar() != null)
      getSupportActionBar().hide();

    Fabric.with(this, new Crashlytics());

		// Read before posting so the runnable can capture the URI; a null result means nothing is
		// forwarded.
		Intent intent = getIntent();
		Uri data = intent.getData();

    // start main activity
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // Left before the delay: the main screen is not opened.
        if (isFinishing()) return;
        Intent intent = new Intent(IntroActivity.this, MainActivity_.class);
				if (data != null)
					intent.setData(data);
        startActivity(intent);
        finish();
      }
    }, 300);
  }
}
