/*
 * Base activity that shows or hides a full-screen loader overlay when START_TASK_INTENT or
 * END_TASK_INTENT is broadcast. CommonFragment.showLoader and hideLoader send these. The receiver
 * is registered in onCreate, onResume and onNewIntent and unregistered in onDestroy, and onStop
 * hides the overlay. The views are looked up again in several places, because a subclass may set
 * its layout only after this onCreate runs.
 */
package net.zenritra.beatplayer.common;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selvevel.lib.log.KLog;

import net.zenritra.beatplayer.R;

public class CommonActivity extends AppCompatActivity {
    /**
     * Action names shared with CommonFragment, which broadcasts them to drive this activity's
     * loader.
     */
    public static final String START_TASK_INTENT        = "START_TASK_INTENT";
    public static final String END_TASK_INTENT          = "END_TASK_INTENT";

    private RelativeLayout mLoaderContainer;
    ProgressBar mLoader;
    private boolean mLoaderVisible = false;
    protected boolean mFirstLoad = true;

    protected void showLoader() {
        // Re-finding the views lets this work even when they were missing at creation. If the
        // container is still absent, nothing is shown.
        mLoaderContainer = (RelativeLayout) findViewById(R.id.loader_container);
        mLoader = (ProgressBar) findViewById(R.id.loader);
        if (mLoaderContainer != null) {
            mLoaderVisible = true;
            // Raises the overlay above sibling views that were added after it.
            mLoaderContainer.bringToFront();
            mLoaderContainer.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoader() {
        if (mLoaderContainer != null) {
            mLoaderVisible = false;
            mLoaderContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * View changes are posted with runOnUiThread so they run on the UI thread, whichever thread
     * delivers the broadcast. Other actions are ignored.
     */
    private final BroadcastReceiver mLoaderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(START_TASK_INTENT)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoader();
                    }
                });
            } else if (intent.getAction().equals(END_TASK_INTENT)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoader();
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        // These lookups return null if the subclass has not set its content view yet; the else
        // branch only logs that case.
        mLoaderContainer = (RelativeLayout) findViewById(R.id.loader_container);
        mLoader = (ProgressBar) findViewById(R.id.loader);
        if (mLoader != null) mLoader.setMax(100);
        if (mLoaderContainer != null) {
            // Returning true consumes every touch on the visible overlay, so controls underneath
            // cannot be pressed while loading.
            mLoaderContainer.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Layout change animations are enabled on KitKat and later and removed on older
            // systems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mLoaderContainer.setLayoutTransition(new LayoutTransition());
            } else {
                mLoaderContainer.setLayoutTransition(null);
            }
        } else {
            KLog.e("NULL CON");
        }

        BeatBroadcastManager.register(this, new String[]{START_TASK_INTENT, END_TASK_INTENT}, mLoaderReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hiding on stop keeps the overlay from still showing when the user comes back.
        hideLoader();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views are fetched again and the touch-blocking listener reattached, in case the layout
        // was set after creation.
        mLoaderContainer = (RelativeLayout) findViewById(R.id.loader_container);
        mLoader = (ProgressBar) findViewById(R.id.loader);
        if (mLoaderContainer != null) {
            mLoaderContainer.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        BeatBroadcastManager.register(this, new String[]{START_TASK_INTENT, END_TASK_INTENT}, mLoaderReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BeatBroadcastManager.register(this, new String[]{START_TASK_INTENT, END_TASK_INTENT}, mLoaderReceiver);
    }

    @Override
    protected void onDestroy() {
        // The overlay is hidden and the receiver unregistered before super.onDestroy, so no
        // broadcast reaches a torn-down activity.
        hideLoader();
        BeatBroadcastManager.unregister(this, mLoaderReceiver);
        super.onDestroy();
    }
}
