/*
 * Drives a player screen around a BeatPlayer that arrives through onPlayerReady; from then on this
 * activity receives the player's events. onResume starts two Handler chains that run while
 * mRunning is set: a security check that first runs after 1 s and then every 5 s, and an
 * update-log send every 120 s. onResume also registers the media-button and noisy-audio receivers
 * and the "stopPlayer" broadcast, and onPause cancels all of these, pauses and gives up audio
 * focus. Playback needs audio focus, and one listener pauses, ducks, stops or resumes on focus
 * changes using the previous focus state. Start, update and finish logs go to PlaybackManager, and
 * player errors go to ErrorLogManager.
 */
package net.zenritra.beatplayer.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.selvevel.lib.log.KLog;

import net.zenritra.beatplayer.BeatItem;
import net.zenritra.beatplayer.BeatPlayItem;
import net.zenritra.beatplayer.BeatPlayer;
import net.zenritra.beatplayer.BeatPlayerActivity;
import net.zenritra.beatplayer.BeatPlayerVideoView;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.AnswersEvents;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.URLParser;
import net.zenritra.beatplayer.course.CourseManager;
import net.zenritra.beatplayer.error.ErrorLogManager;
import net.zenritra.beatplayer.error.ErrorMessageManager;
import net.zenritra.beatplayer.lecture.LectureManager;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.player.model.PlaylistItem;
import net.zenritra.beatplayer.site.SiteManager;

public class BeatPlayerSubActivity extends BeatPlayerActivity implements BeatPlayer.Listener {

    /**
     * Null until onPlayerReady stores it; playerReady() tests this before most player calls.
     */
    BeatPlayer mPlayer;

    /**
     * True only between onResume and onPause. Both periodic runnables and sendUpdateLog stop when
     * it is false.
     */
    boolean mRunning = false;
    /**
     * Play state as last set by play, pause and stop in this class, not read back from the player.
     * togglePausePlay chooses its action from it.
     */
    boolean bPlaying = false;
    boolean mStartItemPlayed = false;

    /**
     * The most recent error or security dialog, replaced each time a new one is shown.
     */
    SweetAlertDialog mAlert;
    
    /**
     * Registered for the "stopPlayer" broadcast only while resumed. The toast and finish are
     * posted through runOnUiThread, so they run on the UI thread whichever thread delivers the
     * broadcast.
     */
    private BroadcastReceiver mMultipleConnectionHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BeatPlayerSubActivity.this, R.string.error_multi_connection, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            
        }
    };

    private Handler mSecurityCheckHandler = new Handler();
    /**
     * On a breach it hands off to stopTimerAndDismiss and does not reschedule, so checks stop
     * until the next resume. Otherwise it re-posts itself every 5000 ms while running; for
     * example, a resume at 0 s gives checks at 1 s, 6 s and 11 s.
     */
    private Runnable mSecurityCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if(SecurityManager.hasSecurityBreach(BeatPlayerSubActivity.this)) {
                stopTimerAndDismiss();
            }
            else {
                if (mRunning) {
                    mSecurityCheckHandler.postDelayed(mSecurityCheckRunnable, 5000);
                }
            }
        }
    };

    /**
     * Seconds between update logs, multiplied by 1000 for postDelayed to give 120000 ms.
     */
    private final int mPlayLogIntervalInSec = 120;
    private Handler mPlayLogHandler = new Handler();
    private Runnable mPlayLogRunnable = new Runnable() {
        @Override
        public void run() {
            // onPause removes a queued callback, so each resume runs one chain; this check only
            // ends a chain that fires while paused.
            if(mRunning == false)
                return;

            // The first update log goes out 120 s after a resume. A pause cancels the pending run,
            // so a later resume starts counting from zero again.
            if (mRunning) {
                sendUpdateLog();
                mPlayLogHandler.postDelayed(mPlayLogRunnable, mPlayLogIntervalInSec * 1000);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the chains are posted so that their first run sees the screen as running.
        mRunning = true;

        // mPlayer is null here until onPlayerReady has run.
        PlaybackManager.getInstance().setCurrentPlayer(mPlayer);

        mSecurityCheckHandler.postDelayed(mSecurityCheckRunnable, 1000);
        mPlayLogHandler.postDelayed(mPlayLogRunnable, mPlayLogIntervalInSec * 1000);

        // Clears the last URL parsing id held by the site, course and lecture managers on each
        // resume.
        SiteManager.getInstance().setLastUrlParsingId(null);
        CourseManager.getInstance().setLastUrlParsingId(null);
        LectureManager.getInstance().setLastUrlParsingId(null);

        // Guarded by receiverRegistered, so between this call and the one in requestAudioFocus the
        // receivers are registered only once.
        registerRemoteControlEventReceiver();

        BeatBroadcastManager.register(this, "stopPlayer", mMultipleConnectionHandler);

    }

    @Override
    protected void onPause() {
        super.onPause();
        mRunning = false;
        // The chains start again from onResume.
        mSecurityCheckHandler.removeCallbacks(mSecurityCheckRunnable);
        mPlayLogHandler.removeCallbacks(mPlayLogRunnable);

        // Clears the current player that onResume set.
        PlaybackManager.getInstance().setCurrentPlayer(null);

        // Pauses first, then gives up focus. abandonAudioFocus also unregisters the receivers when
        // focus was held, and the following call covers the case where it was not.
        pause();
        abandonAudioFocus();
        unregisterRemoteControlEventReceiver();

        BeatBroadcastManager.unregister(this, mMultipleConnectionHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls check their flags, so they do nothing if onPause has already released focus
        // and receivers.
        abandonAudioFocus();
        unregisterRemoteControlEventReceiver();
    }


    /**
     * The onCreate and setContentView overrides only forward to the superclass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    @Override
    public void onPlayerReady(BeatPlayer beatPlayer) {
        // Takes the player, subscribes this activity to its events and sets full volume. It then
        // opens the start index only if that index lies inside the playlist; for example, start
        // index 3 with 3 items opens nothing.
        mPlayer = beatPlayer;
        mPlayer.setListener(this);

        mPlayer.setVolume(1.0f);

        if (PlaybackManager.getInstance().getStartIndex() < PlaybackManager.getInstance().getPlaylistCount()) {
            openMediaAt(PlaybackManager.getInstance().getStartIndex());
        }
    }

    /**
     * Looks the view up on every call. The layout must have a BeatPlayerVideoView under
     * R.id.video_view, or the cast throws.
     */
    @Override
    public BeatPlayerVideoView getVideoView() {
        return (BeatPlayerVideoView) this.findViewById(R.id.video_view);
    }

    @Override
    public void disableUI() {
    }

    @Override
    public void enableUI() {
    }

    boolean playerReady() {
        return mPlayer != null;
    }

    /**
     * Before the player is ready this does nothing and leaves bPlaying unchanged.
     */
    private void pause() {
        if (playerReady()) {
            mPlayer.pause();
            bPlaying = false;
        }
    }

    /**
     * Plays only with a ready player and granted audio focus. If focus is refused nothing starts
     * and bPlaying keeps its value.
     */
    private void play() {
        if (playerReady() && requestAudioFocus()) {
            mPlayer.play();
            bPlaying = true;
        }
    }

    /**
     * Picks pause or play from bPlaying, so it follows the last command issued here rather than
     * the player's own state.
     */
    void togglePausePlay() {
        if (playerReady()) {
            if (bPlaying) {
                pause();
            } else {
                play();
            }
        }
    }

    /**
     * Reached from the media stop key and from a permanent focus loss. Unlike pause, it calls stop
     * on the player.
     */
    private void stop() {
        if (playerReady()) {
            disableUI();
            mPlayer.stop();
            bPlaying = false;
        }
    }

    void openMediaAt(int idx) {
    }

    protected void openPrevFile() {
    }

    protected void openNextFile() {
    }

    /**
     * Sends the finish log before pausing and closing the player and finishing the screen. mPlayer
     * is used directly, so onPlayerReady must have run first.
     */
    void finishPlayer() {
        sendFinishLog();

        mPlayer.pause();
        mPlayer.close();
        finish();
    }

    // BeatPlayer Event Handlers
    @Override
    public void loaded(BeatPlayer beatPlayer, BeatPlayItem beatPlayItem) {
    }

    @Override
    public void opened(BeatPlayer beatPlayer, BeatPlayItem beatPlayItem) {
    }

    @Override
    public void closed(BeatPlayer beatPlayer, BeatPlayItem beatPlayItem) {
    }

    @Override
    public void stopped(BeatPlayer beatPlayer, BeatPlayItem beatPlayItem) {
    }

    @Override
    public void paused(BeatPlayer beatPlayer, BeatPlayItem beatPlayItem) {
    }

    @Override
    public void playing(BeatPlayer beatPlayer, BeatPlayItem beatPlayItem) {
    }

    @Override
    public void seekDone(BeatPlayer beatPlayer, BeatPlayItem beatPlayItem) {
    }

    @Override
    public void playRateChanged(BeatPlayer beatPlayer, BeatPlayItem beatPlayItem) {
    }

    @Override
    public void ended(BeatPlayer beatPlayer, BeatPlayItem beatPlayItem) {
    }

    @Override
    public void error(BeatPlayer beatPlayer, BeatPlayItem beatPlayItem) {
        KLog.e("==== Error " + beatPlayItem.error);
        // Acts only when the player is ready and the item carries an error other than NOERROR. It
        // reports the error with the current site and user ids, stops and closes the player, then
        // shows a dialog with the mapped message.
        if (playerReady() && beatPlayItem.error != BeatItem.NOERROR) {
            ErrorLogManager.sendError(SiteManager.currentSiteId(), LoginManager.getInstance().getUserId(), beatPlayItem.error, beatPlayItem.errorMsg);
            mPlayer.stop();
            mPlayer.close();

            try {
                String errorMsg = ErrorMessageManager.getErrorMessage(beatPlayItem.error);

                mAlert = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.alert_title_notification))
                        .setContentText(errorMsg)
                        .setConfirmText(getString(R.string.confirm))
                        .showCancelButton(false)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                finish();
                            }
                        });
                // Not cancelable, so the confirm button is the only way out, and it finishes the
                // screen.
                mAlert.setCancelable(false);
                mAlert.show();
            }
            catch (Exception e)
            {
                // If the dialog cannot be built or shown, the error is logged and reported. The
                // screen then stays open with the player already closed.
                KLog.e(e);
                AnswersEvents.logWithSiteId("Dialog Error");
            }
        }
    }

    @Override
    public void currentTimeChanged(BeatPlayer beatPlayer, BeatPlayItem beatPlayItem, double time) {
    }

    @Override
    public void subtitle(BeatPlayer beatPlayer, BeatPlayItem beatPlayItem, String text) {
    }


    /**
     * Called from the security chain. It runs on the UI thread, stops a ready player and shows a
     * non-cancelable dialog with SecurityManager's message, whose confirm button finishes the
     * screen. The title and button text are literals here rather than string resources.
     */
    private void stopTimerAndDismiss() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerReady()) {
                    mPlayer.stop();
                }
                
                mAlert = new SweetAlertDialog(BeatPlayerSubActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("보안경고")
                        .setContentText(SecurityManager.getMessage())
                        .setConfirmText("확인")
                        .showCancelButton(false)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                finish();
                            }
                        });
                mAlert.setCancelable(false);
                mAlert.show();
            }
        });
    }

    void sendStartLog(double startTime) {

        // Besides sending the log, this resets URLParser, seeks to startTime truncated to an int
        // and starts playback; for example, 12.9 becomes 12.
        URLParser.getInstance().reset();
        mPlayer.setCurrentTime((int)startTime, false);
        mPlayer.play();

        PlaylistItem currentItem = PlaybackManager.getInstance().getCurrentItem();
        // Tells the user whether the current item streams or plays locally.
        if (currentItem.isStreaming()) {
            Toast.makeText(this, R.string.playback_type_streaming, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.playback_type_local, Toast.LENGTH_SHORT).show();
        }

        // Delay before the start log is sent: 10 ms, or 2000 ms when the selected site id equals
        // the literal below.
        int delayInMSecs = 10;
        if (SiteManager.getInstance().getSelectedSite().getSiteId().equals("cspeee")) {
            // longer delay before the start log for this site
            delayInMSecs = 2000;
        }

        // new Handler() binds to the calling thread's looper, so this method must run on a thread
        // that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PlaybackManager.getInstance().sendStartLog(new PlaybackManager.LogCompletionCallback() {
                    @Override
                    public void onSuccess() {
                        KLog.e("START LOG OK");
                    }

                    // A failed start log finishes the screen, so playback does not continue
                    // without a successful start log.
                    @Override
                    public void onFail() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        KLog.e("START LOG FAIL");
                    }
                });
            }
        }, delayInMSecs);
    }

    /**
     * Called by the play-log chain. It re-checks mRunning, sends from the UI thread and ignores
     * both success and failure.
     */
    private void sendUpdateLog() {

        if (mRunning) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlaybackManager.getInstance().sendUpdateLog(new PlaybackManager.LogCompletionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFail() {
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the finish log and ignores its outcome; finishPlayer calls this before closing the
     * player.
     */
    void sendFinishLog() {
        PlaybackManager.getInstance().sendFinishLog(new PlaybackManager.LogCompletionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail() {
            }
        });
    }

    /***************************************************************
     * Audio Focus
     ****************************************************************/
    private boolean mAudioFocusGranted = false;
    /**
     * Whether playback was on when a transient loss arrived; a later gain resumes only if it was.
     */
    private boolean wasPlayingWhenTransientLoss = false;
    /**
     * Focus state from the previous change. It starts as AUDIOFOCUS_NONE, so the first gain starts
     * playback.
     */
    private int mLastKnownAudioFocusState = AudioManager.AUDIOFOCUS_NONE;
    /**
     * For example, a transient loss while playing records true and pauses, and the following gain
     * sees LOSS_TRANSIENT as the previous state and plays again. A gain after a duck restores the
     * volume. A gain after a permanent loss matches no case and does nothing.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    switch (mLastKnownAudioFocusState) {
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            if (playerReady()) {
                                mPlayer.restoreVolume();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (wasPlayingWhenTransientLoss) {
                                play();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_NONE:
                            play();
                            break;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss stops the player rather than pausing it; the next play asks
                    // for focus again.
                    mAudioFocusGranted = false;
                    stop();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (playerReady()) {
                        wasPlayingWhenTransientLoss = bPlaying;
                    }
                    pause();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (playerReady()) {
                        mPlayer.lowerVolume();
                    }
                    break;
            }
            // Updated after the switch so the gain case above compares against the state before
            // this change.
            mLastKnownAudioFocusState = focusChange;
        }
    };

    /**
     * Asks the system for full, non-transient focus on the music stream; on a grant it records the
     * grant and registers the receivers. While the flag is set it returns true without asking,
     * until abandonAudioFocus or a permanent loss clears it.
     */
    private boolean requestAudioFocus() {
        if (mAudioFocusGranted == false) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusGranted = true;
                registerRemoteControlEventReceiver();
                return true;
            }
            return false;
        }
        return true;
    }

    private void abandonAudioFocus() {
        // Acts only while focus is held, and unregisters the receivers before releasing focus.
        if (mAudioFocusGranted) {
            unregisterRemoteControlEventReceiver();
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(afChangeListener);
            mAudioFocusGranted = false;
        }
    }

    private MediaControlReceiver mediaControlReceiver = null;

    /**
     * Registered with AudioManager by component name, so it must be a public static class the
     * system can create on its own. It cannot reach the activity, so it re-broadcasts the key
     * extras under an app-specific action that MediaControlReceiver listens for.
     */
    public static class RemoteControlReceiver extends BroadcastReceiver {
        public static final String ACTION_MEDIA_BUTTON =
                "net.zenritra.beatplayer.ACTION_MEDIA_BUTTON";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                Intent internalIntent = new Intent(ACTION_MEDIA_BUTTON);
                internalIntent.putExtras(intent.getExtras());
                context.sendBroadcast(internalIntent);
            }
        }
    }

    /**
     * Maps media keys to the activity's playback methods; other key codes are ignored.
     */
    private class MediaControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RemoteControlReceiver.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT: {
                        openNextFile();
                    }
                    break;

                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                        openPrevFile();
                    }
                    break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY: {
                        play();
                    }
                    break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                        pause();
                    }
                    break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                        togglePausePlay();
                    }
                    break;

                    case KeyEvent.KEYCODE_MEDIA_STOP: {
                        stop();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Pauses when the system reports that audio output is becoming noisy, such as headphones being
     * unplugged.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pause();
            }
        }
    }

    /**
     * Guards both register and unregister, so repeated calls from onResume, requestAudioFocus,
     * onPause, abandonAudioFocus and onDestroy take effect only once per state.
     */
    private boolean receiverRegistered = false;
    private NoisyAudioStreamReceiver noisyAudioStreamReceiver = null;

    /**
     * Registers three things together: the media-button component, MediaControlReceiver for the
     * re-broadcast action, and the noisy-audio receiver. New receiver instances are made each
     * time.
     */
    private void registerRemoteControlEventReceiver() {
        if (receiverRegistered == false) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            ComponentName component = new ComponentName(this, RemoteControlReceiver.class);
            am.registerMediaButtonEventReceiver(component);

            mediaControlReceiver = new MediaControlReceiver();
            IntentFilter filter = new IntentFilter(RemoteControlReceiver.ACTION_MEDIA_BUTTON);
            registerReceiver(mediaControlReceiver, filter);

            // register the BroadcastReceiver
            noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
            IntentFilter noiseFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(noisyAudioStreamReceiver, noiseFilter);

            receiverRegistered = true;
        }
    }

    /**
     * Unregisters the same instances created at registration. The flag matters because
     * unregisterReceiver throws for a receiver that is not registered.
     */
    private void unregisterRemoteControlEventReceiver() {
        if (receiverRegistered) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            ComponentName component = new ComponentName(this, RemoteControlReceiver.class);
            am.unregisterMediaButtonEventReceiver(component);

            unregisterReceiver(mediaControlReceiver);
            unregisterReceiver(noisyAudioStreamReceiver);

            receiverRegistered = false;
        }
    }

    /***************************************************************/

}
