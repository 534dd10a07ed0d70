/*
 * Base fragment for screens hosted by MainActivity. It remembers its title and reapplies it on
 * resume, and sets the back button, which is hidden only for SiteListFragment. While resumed it
 * listens for THEME_UPDATE_INTENT and calls the overridable updateTheme on the UI thread. The
 * loader, error and warning helpers broadcast intents for CommonActivity and other receivers, and
 * do nothing once the fragment is detached.
 */
package net.zenritra.beatplayer.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import net.zenritra.beatplayer.MainActivity;
import net.zenritra.beatplayer.site.SiteListFragment;

public class CommonFragment extends Fragment {
    /**
     * Null when the host is not a MainActivity. The title, back button and theme receiver are then
     * skipped, but updateTheme still runs on resume.
     */
    private MainActivity mMainActivity;
    private String mTitle;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mMainActivity = (MainActivity)context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTitle != null) {
            // Reapplies the stored title, so it survives the host being recreated or the fragment
            // returning from the back stack.
            setTitle(mTitle);
        }
        if (mMainActivity != null) {
            if (this instanceof SiteListFragment) {
                mMainActivity.setBackButtonVisible(false);
            } else {
                mMainActivity.setBackButtonVisible(true);
            }
            // Registered here and unregistered in onPause, so theme updates arrive only while the
            // fragment is resumed.
            BeatBroadcastManager.register(mMainActivity, "THEME_UPDATE_INTENT", mThemeReceiver);
        }
        updateTheme();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMainActivity != null) {
            BeatBroadcastManager.unregister(mMainActivity, mThemeReceiver);
        }
    }

    /**
     * Empty hook that is package-private, so only subclasses in this package can override it. It
     * runs on each resume and on each theme broadcast.
     */
    void updateTheme() {
    }

    private BroadcastReceiver mThemeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mMainActivity != null) {
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTheme();
                    }
                });
            }
        }
    };

    protected void setTitle(String title) {
        // The title is kept even with no host, so the next onResume applies it.
        mTitle = title;
        if (mMainActivity != null) {
            mMainActivity.setTitle(title);
        }
    }

    protected void showLoader() {
        // getActivity is null once the fragment is detached, and the request is then dropped.
        if (getActivity() != null) {
            BeatBroadcastManager.send(getActivity(), CommonActivity.START_TASK_INTENT);
        }
    }
    protected void hideLoader() {
        if (getActivity() != null) {
            BeatBroadcastManager.send(getActivity(), CommonActivity.END_TASK_INTENT);
        }
    }

    protected void showError(String msg) {
        if (getActivity() != null) {
            // Builds the same intent as BeatBroadcastManager.sendErrorBroadcast, sent through the
            // host activity.
            Intent intent = new Intent("BEAT_PLAYER_ERROR_INTENT");
            if (msg != null) {
                intent.putExtra(BeatBroadcastManager.MessageExtra, msg);
            }
            BeatBroadcastManager.send(getActivity(), intent);
        }
    }

    protected void showWarning(String msg) {
        if (getActivity() != null) {
            Intent intent = new Intent("BEAT_PLAYER_WARNING_INTENT");
            if (msg != null) {
                intent.putExtra(BeatBroadcastManager.MessageExtra, msg);
            }
            BeatBroadcastManager.send(getActivity(), intent);
        }
    }
}
