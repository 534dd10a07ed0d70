/*
 * A launch screen: once the views are bound it shows an image, then a main-thread handler opens
 * the player, and finishing keeps this screen off the back stack.
 */
package net.zenritra.beatplayer.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;

import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.FileManager;
import net.zenritra.beatplayer.site.SiteManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the selected site's splash image, then opens the player after 300 ms and finishes.
 */
@EActivity(R.layout.activity_splash)
public class SplashActivity extends Activity {
    @ViewById(R.id.splash_image)
    ImageView mSplashImageView;

    @AfterViews
    void initUI() {
        Bitmap bitmap = null;
        // Without a selected site no file is looked up and the built-in logo shows.
        if (SiteManager.getInstance().getSelectedSite() != null) {
            File file = FileManager.getCurrentSiteSplashFile();
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        }
        // decodeFile gives null for an unreadable file, so that case falls back to the logo too.
        if (bitmap != null) {
            mSplashImageView.setImageBitmap(bitmap);
        } else {
            mSplashImageView.setImageResource(R.mipmap.sample_logo);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the launch if the screen was already closed during the delay, such as by
                // back.
                if (!isFinishing()) {
                    startActivity(new Intent(SplashActivity.this, PlayerActivity_.class));
                    finish();
                }
            }
        }, 300);
    }
}
