/*
 * Runs the full-screen player screen: it binds the layout's controls, gestures and hardware keys
 * to the player that BeatPlayerSubActivity holds in mPlayer and to the playlist in
 * PlaybackManager, and it turns the player's callbacks (loaded, opened, playing, paused, ended,
 * currentTimeChanged) into seek-bar, title, icon and keep-screen-on updates. Most handlers first
 * check mTouchesEnabled and then refresh mLastUserInteractionTimestamp. A timer reads that
 * timestamp once a second and hides the controls after more than ten idle seconds. initUI rebuilds
 * the layout that depends on orientation; it runs after the views are bound, after a rotation
 * request, after configuration changes and after bookmark changes. Item changes go through
 * openMediaAt, which loads bookmarks, resets A-B repeat and opens the item.
 */
package net.zenritra.beatplayer.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.selvevel.lib.log.KLog;
import com.selvevel.lib.util.KBackPressHandler;
import com.selvevel.lib.util.KUnit;

import java.util.Locale;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.BeatPlayItem;
import net.zenritra.beatplayer.BeatPlayer;
import net.zenritra.beatplayer.BeatPlayerVideoView;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.bookmark.model.Bookmark;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.NetworkUtil;
import net.zenritra.beatplayer.common.Util;
import net.zenritra.beatplayer.lecture.LectureManager;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.player.model.PlaylistItem;
import net.zenritra.beatplayer.player.view.VerticalSeekBar;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.joda.time.Seconds;

import pl.droidsonroids.gif.GifImageView;

@EActivity(R.layout.activity_player)
public class PlayerActivity extends BeatPlayerSubActivity {
    /**
     * Whole-file repeat choices; the field that holds one starts at NONE and is not switched
     * anywhere in this class.
     */
    public enum FileRepeatMode {
        NONE,
        FILE,
        ALL
    }
    /**
     * States of the A-B loop. updateRepeatMode cycles NORMAL to SET_A (point A recorded) to REPEAT
     * (point B recorded, so currentTimeChanged loops) and back to NORMAL.
     */
    public enum RepeatMode {
        NORMAL,
        SET_A,
        REPEAT
    }

    @ViewById(R.id.container)
    RelativeLayout mMainContainer;

    @ViewById(R.id.mp3_view)
    GifImageView mMp3View;
    @ViewById(R.id.video_view)
    BeatPlayerVideoView mVideoView;

    @ViewById(R.id.title)
    TextView mTitleTextView;

    @ViewById(R.id.top_container)
    RelativeLayout mTopContainer;
    @ViewById(R.id.bottom_container)
    RelativeLayout mBottomContainer;
    @ViewById(R.id.bottom_action_container)
    LinearLayout mBottomActionContainer;

    /**
     * Progress is in milliseconds: loaded sets the max to duration * 1000, so a 90.5 s item gives
     * a max of 90500.
     */
    @ViewById(R.id.seekBar)
    SeekBar mSeekBar; // from 0 to video duration
    @ViewById(R.id.current_time)
    TextView mCurrentTimeTextView;
    @ViewById(R.id.total_time)
    TextView mTotalTimeTextView;

    @ViewById(R.id.rotate)
    ImageView mRotationLockButton;
    @ViewById(R.id.screen_mode_btn)
    ImageView mScreenModeButton;
    /**
     * Controls ending in V sit in the bottom action container, which initUI shows only in
     * portrait. Their H twins are shown only in landscape. Handlers update both twins of a pair
     * together so they stay in step across rotations.
     */
    @ViewById(R.id.touch_lock_v_btn)
    ImageView mTouchLockButtonV;
    @ViewById(R.id.touch_lock_h_btn)
    ImageView mTouchLockButtonH;
    @ViewById(R.id.repeat_mode_v_btn)
    ImageView mRepeatModeButtonV;
    @ViewById(R.id.repeat_mode_h_btn)
    ImageView mRepeatModeButtonH;
    @ViewById(R.id.vol_v_btn)
    ImageView mVolumeButtonV;
    @ViewById(R.id.vol_h_btn)
    ImageView mVolumeButtonH;
    @ViewById(R.id.bookmark_v_btn)
    ImageView mBookmarkButtonV;
    @ViewById(R.id.bookmark_h_btn)
    ImageView mBookmarkButtonH;

    @ViewById(R.id.speed_container_h)
    LinearLayout mHorzSpeedContainer;
    @ViewById(R.id.current_speed_v)
    TextView mCurrentSpeedTextViewV;
    @ViewById(R.id.current_speed_h)
    TextView mCurrentSpeedTextViewH;

    /**
     * toggleUI shows this button only while the controls are hidden and touches are locked. Its
     * click, unlockTouch, is the way out of the lock from that state.
     */
    @ViewById(R.id.touch_lock_btn)
    ImageView mTouchUnlockButton;
    /**
     * The A and B markers over the seek bar. updatePinPosition places them with a left margin.
     */
    @ViewById(R.id.pin_a)
    ImageView mPinAImageView;
    @ViewById(R.id.pin_b)
    ImageView mPinBImageView;

    @ViewById(R.id.play_btn)
    ImageView mPlayPauseButton;

    @ViewById(R.id.bookmark_container)
    LinearLayout mBookmarkContainer;
    @ViewById(R.id.bookmark_grid)
    GridView mBookmarkGridView;
    /**
     * Created on the first loadBookmark call and attached to the grid once.
     */
    private BookmarkAdapter mBookmarkAdapter;

    @ViewById(R.id.volume_slider_container)
    LinearLayout mVolumeContainer;
    @ViewById(R.id.volume_slider)
    VerticalSeekBar mVolumeSlider;

    /**
     * Registered in onCreate for the "URL_PARSING_DID_COMPLETE_INTENT" broadcast and unregistered
     * in onDestroy. Each broadcast goes through onClose, so it has no effect while touches are
     * locked.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onClose();
        }
    };

    /**
     * Set in onResume and cleared in onPause. Gesture and volume code reads it only while the
     * activity is resumed, which is also the only time the gesture detector exists.
     */
    private AudioManager mAudioManager;
    private GestureDetector mGesture;
    private KBackPressHandler mBackPressHandler;
    /**
     * When false, nearly every click and gesture handler returns without acting. The lock buttons
     * and the volume button still respond.
     */
    private boolean mTouchesEnabled = true;
    /**
     * Flipped on each press of the rotation button.
     */
    private boolean isLandscapeFixed = false;
    private RepeatMode mRepeatMode = RepeatMode.NORMAL;
    /**
     * Points A and B are stored in seconds, copied from the current item's currentMediaTime. A
     * value of 0 means not set. currentTimeChanged loops only when B is above 0 and above A.
     */
    private double mRepeatATime = 0; // seconds
    private double mRepeatBTime = 0; // seconds
    /**
     * Time of the last bookmark attempt that passed the checks. addBookmark ignores presses that
     * come less than 5 s after it.
     */
    private DateTime mLastBookmarkInsertDate = null;

    /**
     * Holds 10 only until onResume or toggleVolume replaces it with the real STREAM_MUSIC maximum.
     * The scroll gesture uses it as its upper bound.
     */
    private int mMaxVolume = 10;
    /**
     * Writes the slider position straight to the STREAM_MUSIC volume index, with flags 0 so no
     * system volume panel appears. It then picks the muted or the normal icon for both volume
     * buttons.
     */
    private SeekBar.OnSeekBarChangeListener mVolumeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            if (progress == 0) {
                setImageViewSource(mVolumeButtonH, R.mipmap.volume_off);
                setImageViewSource(mVolumeButtonV, R.mipmap.volume_off);
            } else {
                setImageViewSource(mVolumeButtonH, R.mipmap.volume);
                setImageViewSource(mVolumeButtonV, R.mipmap.volume);
            }
            mLastUserInteractionTimestamp = DateTime.now();
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
            mLastUserInteractionTimestamp = DateTime.now();
        }
        public void onStopTrackingTouch(SeekBar seekBar) {
            mLastUserInteractionTimestamp = DateTime.now();
        }
    };

    /**
     * True while the user drags the seek bar. currentTimeChanged checks it so that playback
     * updates do not pull the thumb away during a drag.
     */
    private boolean sliderMovingByUser = false;

    private FileRepeatMode mFileRepeatMode = FileRepeatMode.NONE;
    /**
     * True while the resume-position dialog is open. The auto-hide timer does nothing during that
     * time.
     */
    private boolean mContinueAlertPresented = false;

    /**
     * Last time reported to currentTimeChanged, in seconds. Repeated reports of the same time are
     * ignored.
     */
    private double mLastPlayTime = 0; // seconds

    /**
     * Starts at the 1970 epoch, so the controls count as idle from the start. If nothing is
     * touched, the first timer tick (5 s after onResume) hides them at once.
     */
    private DateTime mLastUserInteractionTimestamp = new DateTime(1970, 1, 1, 0, 0, 0);
    private Handler mToggleUIHandler = new Handler();
    /**
     * Re-posts itself every 1000 ms while mRunning, which BeatPlayerSubActivity provides, stays
     * true, and does its check on the UI thread. Seconds.secondsBetween counts whole seconds, so
     * the controls hide only once at least 11 s have passed. A touch at 12:00:00 still shows the
     * controls at 12:00:10.9 (10 s) and hides them at 12:00:11 (11 s).
     */
    private Runnable mToggleUIRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRunning) {
                            mToggleUIHandler.postDelayed(mToggleUIRunnable, 1000);
                        }
                        if (isControlShown && !mContinueAlertPresented) {
                            DateTime now = new DateTime();
                            int diff = Seconds.secondsBetween(mLastUserInteractionTimestamp, now).getSeconds();
                            if (diff > 10) {
                                toggleUI(true);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Whether the overlay controls are showing. toggleUI flips it, and initUI reads it to set the
     * visibility of the speed and bottom action containers.
     */
    private boolean isControlShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onBackPressed hands each back press to this handler, which is given the exit message and
        // a 2000 ms value. Its onBack callback finishes the player; onSuppress does nothing.
        mBackPressHandler = new KBackPressHandler(this, getString(R.string.message_app_exit), 2000);

        BeatBroadcastManager.register(this, "URL_PARSING_DID_COMPLETE_INTENT", mReceiver);

        // Hides the status bar so the video can use the whole screen.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // initUI compares mMainContainer's width and height to decide the orientation and the grid
        // column count. Running it 300 ms after the change gives the layout time to take the new
        // size first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initUI();
            }
        }, 300);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BeatBroadcastManager.unregister(this, mReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The audio service and the detector are created again on every resume because onPause
        // clears them.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // PlaybackManager keeps a reference to this activity as its context from here on.
        PlaybackManager.getInstance().mContext = PlayerActivity.this;
        mGesture = new GestureDetector(this, gestureListener);
        // First auto-hide check 5 s after resume. After that the runnable re-posts itself every
        // second.
        mToggleUIHandler.postDelayed(mToggleUIRunnable, 5000);

        updateVolumeSlider();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mAudioManager = null;
        mGesture = null;
    }

    @Override
    public void onBackPressed() {
        mBackPressHandler.onBackPressed(new KBackPressHandler.KBackPressCallback() {
            @Override
            public void onSuppress() {

            }
            @Override
            public void onBack() {
                finishPlayer();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures are recognised only while a detector exists, which means between onResume and
        // onPause. Otherwise the default handling applies.
        return (mGesture != null) ? mGesture.onTouchEvent(event) : super.onTouchEvent(event);
    }

    /**
     * Distances scrolled since the last touch-down or the last volume step, in pixels. onScroll
     * uses the vertical total to step the volume.
     */
    private float mOffsetX = 0;
    private float mOffsetY = 0;
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            // Clears the scroll totals for the new gesture. Returning true claims the down event,
            // so the detector receives the rest of the gesture.
            mOffsetX = 0;
            mOffsetY = 0;
            mLastUserInteractionTimestamp = DateTime.now();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (mTouchesEnabled) {
                toggleUI(false);
                mLastUserInteractionTimestamp = new DateTime();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mTouchesEnabled) {
                float dx = Math.abs(distanceX);
                float dy = Math.abs(distanceY);
                // ignore horizontal movement
                if (dx < dy) {
                    // Uses the display height in pixels, so the unit is the same whichever view
                    // received the drag.
                    float height = getResources().getDisplayMetrics().heightPixels;
                    float unit = height / 10;
                    if (mOffsetY >= unit) {
                        int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (e1.getY() > e2.getY()) {
                            vol = Math.min(vol + 1, mMaxVolume);
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                        } else {
                            vol = Math.max(vol - 1, 0);
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                        }
                        mOffsetY = 0;
                        mLastUserInteractionTimestamp = new DateTime();
                        // Moves the hidden slider and the volume icons to match the level just
                        // set.
                        updateVolumeSlider();
                    }
                }
                mOffsetX += dx;
                mOffsetY += dy;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {

        }

        // A mostly-horizontal fling seeks only when the finger travelled more than 300 px: a
        // leftward fling (velocityX <= 0) rewinds 10 s and a rightward one goes forward 10 s. A
        // mostly-vertical fling changes the volume by one step, up for an upward fling (negative
        // velocityY), and clamps to 0 and the stream maximum.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mTouchesEnabled) {
                float dx = Math.abs(velocityX);
                float dy = Math.abs(velocityY);
                if (dx > dy) {
                    if (Math.abs(e1.getX() - e2.getX()) > 300) {
                        if (velocityX <= 0) {
                            rewind();
                        } else {
                            forward();
                        }
                    }
                } else {
                    int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int max_volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    if (velocityY <= 0) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min(max_volume, volume + 1), 0);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, volume - 1), 0);
                    }
                    updateVolumeSlider();
                }
                mLastUserInteractionTimestamp = new DateTime();
            }
            return true;
        }
    };

    /**
     * Besides running once after view injection, this is called from onConfigurationChanged,
     * switchRotation and updateBookmarkUI. Every step here must therefore give the same result
     * when it runs again.
     */
    @AfterViews
    public void initUI() {
        setupProgressBar();

        // Orientation comes from the container's current size, not from the system configuration.
        boolean bHorz = isLandscapeMode();

        // speed
        mHorzSpeedContainer.setVisibility((bHorz && isControlShown) ? View.VISIBLE : View.INVISIBLE);

        // title
        Lecture currentLecture = LectureManager.getInstance().getSelectedLecture();
        if (currentLecture != null) {
            mTitleTextView.setText(currentLecture.getLectureName());
        }

        // bottom action container
        mBottomActionContainer.setVisibility(!bHorz && isControlShown ? View.VISIBLE : View.GONE);

        // Horizontal
        // touchLock, repeat A-B, volume, bookmark
        mTouchLockButtonH.setVisibility(bHorz ? View.VISIBLE : View.GONE);
        mRepeatModeButtonH.setVisibility(bHorz ? View.VISIBLE : View.GONE);
        mBookmarkButtonH.setVisibility(bHorz ? View.VISIBLE : View.GONE);
        mVolumeButtonH.setVisibility(bHorz ? View.VISIBLE : View.GONE);

        // bookmark container
        {
            // Passing 0 as the anchor clears the opposite rule, so only one vertical anchor is
            // active. In landscape the strip sits above the bottom action container; in portrait
            // it sits below the top container.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBookmarkContainer.getLayoutParams();
            if (bHorz) {
                lp.addRule(RelativeLayout.BELOW, 0);
                lp.addRule(RelativeLayout.ABOVE, R.id.bottom_action_container);
            } else {
                lp.addRule(RelativeLayout.ABOVE, 0);
                lp.addRule(RelativeLayout.BELOW, R.id.top_container);
            }
            mBookmarkContainer.setLayoutParams(lp);
            mBookmarkContainer.requestLayout();
        }

        // rotation lock
        {
            // 50 dp square button at the left under the top bar. In portrait, when any bookmark
            // exists, it is pushed down by the same 50 dp that updateVolumePosition adds for
            // bookmarks.
            int bookmarkHeight = 0;
            if (!bHorz && BeatDBHelper.getInstance().getBookmarkList().size() != 0) {
                bookmarkHeight = (int) KUnit.DPToPixel(50.0f);
            }
            int rotWidth = (int) KUnit.DPToPixel(50.0f);
            int rotHeight = rotWidth;

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rotWidth, rotHeight);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.BELOW, R.id.top_container);
            lp.setMargins(0, bookmarkHeight, 0, 0);
            mRotationLockButton.setLayoutParams(lp);
            mRotationLockButton.requestLayout();
        }

        // grid spacing
        {
            // Columns = floor(screen width / 65 dp in px), using the longer container side in
            // landscape and the shorter one in portrait. Example: 1080 px wide at density 3 gives
            // 195 px per column and 5 columns. Before layout both sides are 0, which gives 0
            // columns.
            float nSpace = 65.0f;
            int screenWidth = bHorz ? Math.max(mMainContainer.getWidth(), mMainContainer.getHeight())
                    : Math.min(mMainContainer.getWidth(), mMainContainer.getHeight());
            float unit_px = KUnit.DPToPixel(nSpace);
            int nCol = (int)Math.floor(screenWidth / unit_px);
            mBookmarkGridView.setNumColumns(nCol);
        }

        // The volume slider is hidden after every rebuild. toggleVolume shows it again.
        mVolumeContainer.setVisibility(View.INVISIBLE);

        updatePinPosition();
        updateVolumePosition();
    }

    @Click(R.id.close_btn)
    public void onClose() {
        if (mTouchesEnabled) {
            finishPlayer();
        }
    }

    @Click(R.id.screen_mode_btn)
    public void toggleScreenMode() {
        if (mTouchesEnabled) {
            mLastUserInteractionTimestamp = new DateTime();
            if (playerReady()) {
                mPlayer.setFitToScreen(!mPlayer.isFitToScreen());
                setImageViewSource(mScreenModeButton, mPlayer.isFitToScreen() ? R.mipmap.fit_screen : R.mipmap.full_screen);
            }
        }
    }

    @Click({R.id.touch_lock_v_btn, R.id.touch_lock_h_btn})
    public void toggleTouchLock() {
        mTouchesEnabled = !mTouchesEnabled;
        setImageViewSource(mTouchLockButtonH, mTouchesEnabled ? R.mipmap.unlock : R.mipmap.lock);
        setImageViewSource(mTouchLockButtonV, !mTouchesEnabled ? R.mipmap.lock : R.mipmap.unlock);
        mSeekBar.setEnabled(mTouchesEnabled);
        mLastUserInteractionTimestamp = new DateTime();
    }

    @Click(R.id.touch_lock_btn)
    public void unlockTouch() {
        mTouchesEnabled = true;
        mLastUserInteractionTimestamp = new DateTime();
        setImageViewSource(mTouchLockButtonH, mTouchesEnabled ? R.mipmap.unlock : R.mipmap.lock);
        setImageViewSource(mTouchLockButtonV, !mTouchesEnabled ? R.mipmap.lock : R.mipmap.unlock);
        mSeekBar.setEnabled(mTouchesEnabled);
        toggleUI(false);
    }

    @Click(R.id.rotate)
    public void switchRotation() {
        if (mTouchesEnabled) {
            mLastUserInteractionTimestamp = new DateTime();
            isLandscapeFixed = !isLandscapeFixed;

            int orientation = getResources().getConfiguration().orientation;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
            }
            // Rebuilds the layout at once. When onConfigurationChanged fires it rebuilds again 300
            // ms later with the final sizes.
            initUI();
        }
    }

    @Click({R.id.repeat_mode_v_btn, R.id.repeat_mode_h_btn})
    public void updateRepeatMode() {
        if (mTouchesEnabled) {
            mLastUserInteractionTimestamp = new DateTime();
            BeatPlayItem playItem = PlaybackManager.getInstance().getCurrentItem();
            if (playItem != null) {
                if (mRepeatMode == RepeatMode.NORMAL) {
                    mRepeatATime = playItem.currentMediaTime;
                    mRepeatBTime = 0;
                    mRepeatMode = RepeatMode.SET_A;
                    setImageViewSource(mRepeatModeButtonH, R.mipmap.repeat_a);
                    setImageViewSource(mRepeatModeButtonV, R.mipmap.repeat_a);
                } else if (mRepeatMode == RepeatMode.SET_A) {
                    mRepeatBTime = playItem.currentMediaTime;
                    mRepeatMode = RepeatMode.REPEAT;
                    setImageViewSource(mRepeatModeButtonH, R.mipmap.repeat_on);
                    setImageViewSource(mRepeatModeButtonV, R.mipmap.repeat_on);
                } else {
                    mRepeatATime = 0;
                    mRepeatBTime = 0;
                    mRepeatMode = RepeatMode.NORMAL;
                    setImageViewSource(mRepeatModeButtonH, R.mipmap.repeat_off);
                    setImageViewSource(mRepeatModeButtonV, R.mipmap.repeat_off);
                }
            }
            updatePinPosition();
        }
    }

    /**
     * Places the pins as a fraction of the seek bar's length. That length is the screen width
     * minus twice the bar's left inset. Example: width 1080 and inset 60 give 960 px; A at 50 s of
     * a 200 s item gives ratio 0.25, so 240 px minus half a 40 px pin puts the left margin at 220
     * px. B is placed only in REPEAT.
     */
    private void updatePinPosition() {
        if (mRepeatMode == RepeatMode.NORMAL) {
            mPinAImageView.setVisibility(View.INVISIBLE);
            mPinBImageView.setVisibility(View.INVISIBLE);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Rect rect = new Rect();
            mSeekBar.getGlobalVisibleRect(rect);
            int seek_len = metrics.widthPixels - rect.left * 2;
            // Outside NORMAL a current item is needed, because its duration is read right away.
            BeatPlayItem playItem = PlaybackManager.getInstance().getCurrentItem();
            double total_dur = playItem.duration;
            double ratio = mRepeatATime / total_dur;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPinAImageView.getLayoutParams();
            double xpos = seek_len * ratio - mPinAImageView.getWidth() / 2.0;
            lp.setMargins((int) xpos, 0, 0, 0);
            mPinAImageView.setLayoutParams(lp);
            mPinAImageView.requestLayout();
            mPinAImageView.setVisibility(View.VISIBLE);

            if (mRepeatMode == RepeatMode.REPEAT) {
                ratio = mRepeatBTime / total_dur;
                lp = (RelativeLayout.LayoutParams) mPinBImageView.getLayoutParams();
                xpos  = seek_len * ratio - mPinBImageView.getWidth() / 2.0;
                lp.setMargins((int) xpos, 0, 0, 0);
                mPinBImageView.setLayoutParams(lp);
                mPinBImageView.requestLayout();
                mPinBImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * openMediaAt calls this before each open, so A-B points and pins from the previous item do
     * not carry over.
     */
    private void resetRepeatMode() {
        mRepeatATime = 0;
        mRepeatBTime = 0;
        mRepeatMode = RepeatMode.NORMAL;
        setImageViewSource(mRepeatModeButtonH, R.mipmap.repeat_off);
        setImageViewSource(mRepeatModeButtonV, R.mipmap.repeat_off);
        updatePinPosition();
    }

    /**
     * Lowers speed by 0.2 with a floor of 0.6: 1.0 gives 0.8, then 0.6, and a further press stays
     * at 0.6. The label changes in playRateChanged, not here.
     */
    @Click({R.id.speed_down_v_btn, R.id.speed_down_h_btn})
    public void speedDown() {
        if (mTouchesEnabled) {
            if (playerReady()) {
                double playRate = mPlayer.playRate();
                mPlayer.setPlayRate(Math.max(playRate - 0.2, 0.6));
            }
            mLastUserInteractionTimestamp = DateTime.now();
        }
    }

    /**
     * Raises speed by 0.2 with a ceiling of 2.0: 1.8 gives 2.0, and a further press stays at 2.0.
     */
    @Click({R.id.speed_up_v_btn, R.id.speed_up_h_btn})
    public void speedUp() {
        if (mTouchesEnabled) {
            if (playerReady()) {
                double playRate = mPlayer.playRate();
                mPlayer.setPlayRate(Math.min(playRate + 0.2, 2.0));
            }
            mLastUserInteractionTimestamp = DateTime.now();
        }
    }

    /**
     * A press adds a bookmark at the current time only if all three checks pass: at least 5 s
     * since the last accepted attempt, fewer than 5 bookmarks in the loaded list, and no bookmark
     * within 2 s of the current time. Otherwise it returns without any message.
     */
    @Click({R.id.bookmark_v_btn, R.id.bookmark_h_btn})
    public void addBookmark() {
        if (mTouchesEnabled) {
            mLastUserInteractionTimestamp = new DateTime();
            if (mLastBookmarkInsertDate != null) {
                DateTime now = new DateTime();
                int diff = Seconds.secondsBetween(mLastBookmarkInsertDate, now).getSeconds();
                if (diff < 5) {
                    return;
                }
            }
            BeatPlayItem playItem = PlaybackManager.getInstance().getCurrentItem();
            double ctime = playItem.currentMediaTime;
            // Checks the list held by BeatDBHelper, which loadBookmark filled for the current
            // lecture.
            if (BeatDBHelper.getInstance().getBookmarkList().size() < 5) {
                // check duplicated
                for (Bookmark bookmark : BeatDBHelper.getInstance().getBookmarkList()) {
                    if (bookmark.getTime() == ctime || Math.abs(bookmark.getTime() - ctime) < 2.0) {
                        return;
                    }
                }

                // Stamped before the insert, so the 5 s pause also follows an insert that fails.
                mLastBookmarkInsertDate = new DateTime();

                PlaylistItem item = PlaybackManager.getInstance().getCurrentItem();
                if (item != null) {
                    if (BeatDBHelper.getInstance().insertBookmark(item.getLecture(), ctime)) {
                        // Reloads on success so the grid and the layout that depends on bookmarks
                        // take in the new entry.
                        loadBookmark(item.getLecture());
                    }
                }
            }
        }
    }

    /**
     * Asks BeatDBHelper to reload the lecture's bookmarks and refreshes the grid. updateBookmarkUI
     * then shows or hides the strip and rebuilds the layout.
     */
    private void loadBookmark(Lecture lecture) {
        if (mBookmarkAdapter == null) {
            mBookmarkAdapter = new BookmarkAdapter(this);
            mBookmarkGridView.setAdapter(mBookmarkAdapter);
        }
        BeatDBHelper.getInstance().loadBookmark(lecture);
        mBookmarkAdapter.notifyDataSetChanged();
        updateBookmarkUI();
    }

    /**
     * The listeners are attached only once, because each is set only when none is present yet.
     * They look up the grid position as an index into BeatDBHelper's bookmark list. The method
     * ends with initUI because the rotation button offset, the volume position and the column
     * count depend on whether bookmarks exist.
     */
    private void updateBookmarkUI() {
        if (BeatDBHelper.getInstance().getBookmarkList().size() > 0) {
            mBookmarkContainer.setVisibility(View.VISIBLE);
            if (mBookmarkGridView.getOnItemClickListener() == null) {
                mBookmarkGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mLastUserInteractionTimestamp = new DateTime();
                        // A tap pauses, seeks to the bookmark's time and plays again, and only
                        // when the player is ready.
                        final Bookmark bookmark = BeatDBHelper.getInstance().getBookmarkList().get(position);
                        if (bookmark != null) {
                            if (playerReady()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPlayer.pause();
                                        mPlayer.setCurrentTime(bookmark.getTime(), true);
                                        mPlayer.play();
                                    }
                                });
                            }
                        }
                    }
                });
            }
            if (mBookmarkGridView.getOnItemLongClickListener() == null) {
                mBookmarkGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        mLastUserInteractionTimestamp = new DateTime();
                        // A long press deletes the bookmark and vibrates for 500 ms on success.
                        // When the last bookmark is removed, updateBookmarkUI runs again to hide
                        // the strip.
                        final Bookmark bookmark = BeatDBHelper.getInstance().getBookmarkList().get(position);
                        if (bookmark != null) {
                            if (playerReady()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (BeatDBHelper.getInstance().deleteBookmark(bookmark)) {
                                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                            vibrator.vibrate(500);
                                            mBookmarkAdapter.notifyDataSetChanged();
                                            if (mBookmarkAdapter.getCount() == 0) {
                                                updateBookmarkUI();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        // Returning true consumes the long press so no ordinary click follows it.
                        return true;
                    }
                });
            }
        } else {
            mBookmarkContainer.setVisibility(View.GONE);
        }

        initUI();
    }

    /**
     * Not gated by the touch lock. It matches the slider's range and position to the current
     * stream, attaches the change listener, positions the container, then switches it between
     * shown and hidden.
     */
    @Click({R.id.vol_h_btn, R.id.vol_v_btn})
    public void toggleVolume() {
        mLastUserInteractionTimestamp = DateTime.now();
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVolumeSlider.setMax(mMaxVolume);
        mVolumeSlider.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mVolumeSlider.setOnSeekBarChangeListener(mVolumeSeekBarChangeListener);
        updateVolumePosition();

        updateVolumePosition();
        mVolumeContainer.setVisibility(mVolumeContainer.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Builds a 50 dp-wide, full-height strip on the right. Its right margin is set so the
     * container's centre sits over the volume button's centre: xpos = screenWidth - button centre
     * - half the measured width. Example: 1920 wide, centre 1700 and measured width 150 give a
     * right margin of 145 px. Landscape uses the larger of the button centre's two coordinates and
     * portrait the smaller.
     */
    private void updateVolumePosition() {
        int volContainerWidth = (int) KUnit.DPToPixel(50.0f);
        int screenWidth = isLandscapeMode() ? Math.max(mMainContainer.getWidth(), mMainContainer.getHeight())
                : Math.min(mMainContainer.getWidth(), mMainContainer.getHeight());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(volContainerWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Measuring with unspecified specs gives a measured width before layout, which the margin
        // formula needs.
        mVolumeContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        if (isLandscapeMode()) {
            // Landscape: 50 dp from the top and 30 dp from the bottom.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            float height = KUnit.DPToPixel(50.0f);
            float spacing = KUnit.DPToPixel(30.0f);
            Rect rt = new Rect();
            mVolumeButtonH.getGlobalVisibleRect(rt);
            KLog.e(rt.toString());
            int lx = Math.max(rt.centerX(), rt.centerY());
            float xpos = screenWidth - lx - mVolumeContainer.getMeasuredWidth() / 2;
            lp.setMargins(0, (int) height, (int) xpos, (int) spacing);
        } else {
            lp.addRule(RelativeLayout.ABOVE, R.id.bottom_action_container);
            // Portrait: placed above the bottom action row, with the top margin growing from 50 to
            // 100 dp when bookmarks exist.
            float height = KUnit.DPToPixel(50.0f) ;
            if (BeatDBHelper.getInstance().getBookmarkList().size() > 0) {
                height += KUnit.DPToPixel(50.0f);
            }
            Rect rt = new Rect();
            mVolumeButtonV.getGlobalVisibleRect(rt);
            KLog.e(rt.toString());
            int lx = Math.min(rt.centerX(), rt.centerY());
            float xpos = screenWidth - lx - mVolumeContainer.getMeasuredWidth() / 2;
            lp.setMargins(0, (int) height, (int) xpos, 0);
        }

        mVolumeContainer.setLayoutParams(lp);
        mVolumeContainer.requestLayout();
    }

    /**
     * Reads the stream volume twice: once now, and again 100 ms later, when it also sets the muted
     * or normal icon. onKeyDown calls this before passing the key to super, so the first read may
     * still give the old level. Exceptions are logged rather than thrown, for example when
     * mAudioManager was cleared by onPause.
     */
    private void updateVolumeSlider() {
        try {
            int volume_level = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mVolumeSlider.setProgress(volume_level);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        int volume_level = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        mVolumeSlider.setProgress(volume_level);
                        if (volume_level == 0) {
                            setImageViewSource(mVolumeButtonH, R.mipmap.volume_off);
                            setImageViewSource(mVolumeButtonV, R.mipmap.volume_off);
                        } else {
                            setImageViewSource(mVolumeButtonH, R.mipmap.volume);
                            setImageViewSource(mVolumeButtonV, R.mipmap.volume);
                        }
                    } catch (Exception e) {
                        KLog.e(e);
                    }
                }
            }, 100);

        } catch (Exception e) {
            KLog.e(e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (playerReady()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                updateVolumeSlider();
                mLastUserInteractionTimestamp = new DateTime();
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                mVolumeSlider.setProgress(0);
                mLastUserInteractionTimestamp = new DateTime();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs from every initUI and replaces the listener each time. Both labels are rebuilt from the
     * bar's millisecond values on every change.
     */
    void setupProgressBar() {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A programmatic setProgress reports fromUser false, so a playback update during a
                // drag can clear this flag until the next user movement sets it again.
                sliderMovingByUser = fromUser;

                String time = Util.formatTime(seekBar.getProgress(), true, false);
                mCurrentTimeTextView.setText(time);

                time = Util.formatTime(seekBar.getMax(), true, false);
                mTotalTimeTextView.setText(time);

                if (fromUser) {
                    mLastUserInteractionTimestamp = DateTime.now();
                }
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mLastUserInteractionTimestamp = DateTime.now();
                sliderMovingByUser = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mLastUserInteractionTimestamp = DateTime.now();
                sliderMovingByUser = false;
                // Seeks to the released position in whole seconds: 83,750 ms becomes 83 s.
                mPlayer.setCurrentTime((int)(mSeekBar.getProgress() / 1000.0));
                KLog.e("=========== UP " + (mSeekBar.getProgress() / 1000.0) + ", " + mSeekBar.getMax());
            }
        });
    }

    @Override
    @Click(R.id.open_prev_btn)
    protected void openPrevFile()
    {
        // The base class runs first. At index 0 a toast says this is the first lecture; otherwise
        // the previous index is opened.
        super.openPrevFile();
        if (mTouchesEnabled) {
            mLastUserInteractionTimestamp = new DateTime();
            if (PlaybackManager.getInstance().getCurrentIndex() == 0) {
                Toast.makeText(PlayerActivity.this, R.string.message_first_lecture, Toast.LENGTH_SHORT).show();
            } else {
                openMediaAt(Math.max(PlaybackManager.getInstance().getCurrentIndex() - 1, 0));
            }
        }
    }

    @Click(R.id.rewind_btn)
    public void rewind() {
        if (mTouchesEnabled) {
            mLastUserInteractionTimestamp = new DateTime();
            if (playerReady()) {
                disableUI();
                BeatPlayItem playItem = PlaybackManager.getInstance().getCurrentItem();
                mPlayer.setCurrentTime(Math.max(0, playItem.currentMediaTime - 10), false);
            }
        }
    }
    @Click(R.id.play_btn)
    public void playOrPause() {
        if (mTouchesEnabled) {
            mLastUserInteractionTimestamp = new DateTime();
            togglePausePlay();
        }
    }

    @Click(R.id.forward_btn)
    public void forward() {
        if (mTouchesEnabled) {
            mLastUserInteractionTimestamp = new DateTime();
            if (playerReady()) {
                disableUI();
                BeatPlayItem playItem = PlaybackManager.getInstance().getCurrentItem();
                mPlayer.setCurrentTime(Math.max(0, playItem.currentMediaTime + 10), false);
            }
        }
    }

    @Override
    @Click(R.id.open_next_btn)
    protected void openNextFile() {
        // The base class runs first. At the last index a toast says this is the last lecture;
        // otherwise the next index is opened.
        super.openNextFile();
        if (mTouchesEnabled) {
            mLastUserInteractionTimestamp = new DateTime();
            if (PlaybackManager.getInstance().getCurrentIndex() == PlaybackManager.getInstance().getPlaylistCount() - 1) {
                Toast.makeText(PlayerActivity.this, R.string.message_last_lecture, Toast.LENGTH_SHORT).show();
            } else {
                openMediaAt(Math.min(PlaybackManager.getInstance().getCurrentIndex() + 1, PlaybackManager.getInstance().getPlaylistCount() - 1));
            }
        }
    }

    @Override
    protected void openMediaAt(final int idx)
    {
        super.openMediaAt(idx);
        // A finish log is sent for the item being left, but only after the start item has been
        // played once and while a study id is set.
        if (PlaybackManager.getInstance().getCurrentStudyId() != null && mStartItemPlayed) {
            sendFinishLog();
        }

        final PlaylistItem item = PlaybackManager.getInstance().getPlaylistItemAt(idx);
        if (item != null) {
            mTitleTextView.setText(item.getLectureName());
            LectureManager.getInstance().setSelectedInfo(item.getLecture());

            // mStartItemPlayed makes this branch run once. Later returns to the start index, such
            // as an "one" replay from ended, take the checked path below.
            if (idx == PlaybackManager.getInstance().getStartIndex() && !mStartItemPlayed) {
                mStartItemPlayed = true;
                PlaybackManager.getInstance().setCurrentIndex(idx);
                loadBookmark(item.getLecture());
                resetRepeatMode();
                mPlayer.open(item);
            } else {
                Site site = SiteManager.getInstance().getSelectedSite();
                if (!NetworkUtil.hasNetworkConnection(PlayerActivity.this) && !site.offlinePlaybackSupported()) {
                    BeatBroadcastManager.sendErrorBroadcast(PlayerActivity.this, R.string.error_offline_not_supported);
                } else {
                    if (NetworkUtil.hasNetworkConnection(PlayerActivity.this)) {
                        PlaybackManager.getInstance().sendPrepareLog(item.getLecture(), new PlaybackManager.LogCompletionCallback() {
                            @Override
                            public void onSuccess() {
                                PlaybackManager.getInstance().setCurrentIndex(idx);
                                loadBookmark(item.getLecture());
                                if (playerReady()) {
                                    resetRepeatMode();
                                    mPlayer.open(item);
                                }
                            }

                            @Override
                            public void onFail() {

                            }
                        });
                    } else {
                        PlaybackManager.getInstance().setCurrentIndex(idx);
                        loadBookmark(item.getLecture());
                        if (playerReady()) {
                            resetRepeatMode();
                            mPlayer.open(item);
                        }
                    }
                }
            }
        }
    }

    private void showContinuePlay() {
        // Shows the animated audio view or the video view to suit the item, then decides the start
        // position. A saved last time is offered as a resume point only if it is above 3 s and
        // below duration minus 3 s. With a 600 s item, 2.5 is ignored, 120 prompts and 598 is
        // ignored. sendStartLog receives that value on confirm and 0.0 on cancel or when there is
        // no prompt.
        if (playerReady()) {
            PlaylistItem item = PlaybackManager.getInstance().getCurrentItem();
            if (item.isAudioFile()) {
                mVideoView.setVisibility(View.INVISIBLE);
                mMp3View.setVisibility(View.VISIBLE);
            } else {
                mVideoView.setVisibility(View.VISIBLE);
                mMp3View.setVisibility(View.INVISIBLE);
            }

            if (item.getMovieLastTime() != null && item.getMovieLastTime().trim().length() > 0) {

                final Double value = Double.valueOf(item.getMovieLastTime());
                if (value != null && value > 3 && value < item.duration - 3) {
                    String textValue = getString(R.string.alert_msg_continue_video);
                    if (item.isAudioFile()) {
                        textValue = getString(R.string.alert_msg_continue_audio);
                    }
                    // Stops the auto-hide timer while the dialog is open. Each button clears the
                    // flag and restarts the idle count.
                    mContinueAlertPresented = true;
                    mAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(textValue)
                            .setConfirmText(getString(R.string.confirm))
                            .setCancelText(getString(R.string.cancel))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    sendStartLog(value);
                                    mContinueAlertPresented = false;
                                    mLastUserInteractionTimestamp = new DateTime();
                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    sendStartLog(0.0);
                                    mContinueAlertPresented = false;
                                    mLastUserInteractionTimestamp = new DateTime();
                                }
                            });
                    // The dialog cannot be dismissed with back or an outside tap, so the user must
                    // choose one of the two buttons and a start log is sent.
                    mAlert.setCancelable(false);
                    mAlert.show();
                    return;
                }
            }
            sendStartLog(0.0);
        }
    }

    @Override
    public void loaded(BeatPlayer player, BeatPlayItem item) {
        // Uses the item's "title" metadata, falling back to its media location when that is
        // missing or empty. It then sets the seek bar range in milliseconds and moves the thumb
        // back to 0.
        super.loaded(player, item);
        String title = item.getMetadata("title");
        if(title == null || title.isEmpty()) {
            title = item.mediaLocation();
        }
        mTitleTextView.setText(title);
        mSeekBar.setMax((int)(item.duration * 1000));
        mSeekBar.setProgress(0);

        KLog.e(" == loaded == ");
    }

    @Override
    public void opened(BeatPlayer player, BeatPlayItem item) {
        // Each newly opened item goes through the resume prompt and start log in showContinuePlay.
        super.opened(player, item);
        showContinuePlay();

        KLog.e(" == opened == ");
    }

    @Override
    public void stopped(BeatPlayer player, BeatPlayItem item) {
        super.stopped(player, item);

        KLog.e(" == stopped == ");
    }

    @Override
    public void paused(BeatPlayer player, BeatPlayItem item) {
        super.paused(player, item);
        // The UI work is moved onto the UI thread. bPlaying and keepScreenOn let the screen turn
        // off while paused.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bPlaying = false;
                keepScreenOn();
                setImageViewSource(mPlayPauseButton, R.mipmap.play);

                PlaylistItem item = PlaybackManager.getInstance().getCurrentItem();
                if (item.isAudioFile()) {

                }
            }
        });

        KLog.e(" == paused == ");
    }

    @Override
    public void playing(BeatPlayer player, BeatPlayItem item) {
        super.playing(player, item);
        // Marks playback as running on the UI thread, which keeps the screen on and shows the
        // pause icon.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bPlaying = true;
                keepScreenOn();
                setImageViewSource(mPlayPauseButton, R.mipmap.pause);

                PlaylistItem item = PlaybackManager.getInstance().getCurrentItem();
                if (item.isAudioFile()) {

                }
            }
        });

        KLog.e(" == playing == ");
    }

    @Override
    public void playRateChanged(BeatPlayer player, BeatPlayItem item) {
        super.playRateChanged(player, item);

        if (playerReady()) {
            String playRate = String.format(Locale.KOREAN, "%.1fx", mPlayer.playRate());
            mCurrentSpeedTextViewH.setText(playRate);
            mCurrentSpeedTextViewV.setText(playRate);

            mSeekBar.setProgress((int)(item.currentMediaTime * 1000));
        }

        KLog.e(" == play rate changed == ");
    }

    @Override
    public void ended(BeatPlayer player, BeatPlayItem item) {
        super.ended(player, item);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bPlaying = false;
                if (playerReady()) {
                    mPlayer.setCurrentTime(0.0);
                    setImageViewSource(mPlayPauseButton, R.mipmap.play);

                    Site site = SiteManager.getInstance().getSelectedSite();
                    if (site.getOption().getReplayType().toLowerCase().equals("all")) {
                        // go to next
                        if (PlaybackManager.getInstance().getCurrentIndex() < PlaybackManager.getInstance().getPlaylistCount() - 1) {
                            openMediaAt(Math.min(PlaybackManager.getInstance().getCurrentIndex() + 1, PlaybackManager.getInstance().getPlaylistCount() - 1));
                        } else {
                            onClose();
                        }
                    } else if (site.getOption().getReplayType().toLowerCase().equals("one")) {
                        // repeat
                        openMediaAt(PlaybackManager.getInstance().getStartIndex());
                    } else {
                        // none, close player
                        onClose();
                    }
                }
            }
        });

        KLog.e(" == ended == ");
    }

    @Override
    public void currentTimeChanged(BeatPlayer player, BeatPlayItem item, double currentTime) {
        super.currentTimeChanged(player, item, currentTime);
        if (mLastPlayTime != currentTime) {
            mLastPlayTime = currentTime;
            if (item != null && playerReady()) {
                if (!sliderMovingByUser) {
                    mSeekBar.setProgress((int)(currentTime * 1000));
                }
                // repeat B
                if (mRepeatMode == RepeatMode.REPEAT && mRepeatBTime > 0.0 && mRepeatBTime > mRepeatATime) {
                    if (currentTime >= mRepeatBTime) {
                        mPlayer.pause();
                        mPlayer.setCurrentTime(mRepeatATime, true);
                        mPlayer.play();
                    }
                }
            }
        }
    }

    private boolean isLandscapeMode() {
        // Landscape means the container is wider than it is tall. A square container, or one not
        // yet laid out (0 by 0), counts as portrait.
        int w = mMainContainer.getWidth();
        int h = mMainContainer.getHeight();

        if (w > h) {
            return true;
        }
        return false;
    }

    private void toggleUI(boolean hide) {
        // hide=true always hides the controls; otherwise their state flips. The volume slider is
        // closed either way. The bottom action row appears only in portrait and the speed row only
        // in landscape. The bookmark strip appears only when bookmarks exist.
        isControlShown = !isControlShown;
        if (hide) {
            isControlShown = false;
        }
        mVolumeContainer.setVisibility(View.GONE);

        mTopContainer.setVisibility(isControlShown ? View.VISIBLE : View.GONE);
        mBottomActionContainer.setVisibility(isControlShown && !isLandscapeMode() ? View.VISIBLE : View.GONE);
        mBottomContainer.setVisibility(isControlShown ? View.VISIBLE : View.GONE);
        mBookmarkContainer.setVisibility(isControlShown && BeatDBHelper.getInstance().getBookmarkList().size() > 0 ? View.VISIBLE : View.GONE);
        mRotationLockButton.setVisibility(isControlShown ? View.VISIBLE : View.GONE);

        mHorzSpeedContainer.setVisibility(isControlShown && isLandscapeMode() ? View.VISIBLE : View.GONE);
        mTouchUnlockButton.setVisibility(!isControlShown && !mTouchesEnabled ? View.VISIBLE : View.GONE);
    }

    @Click({R.id.top_container, R.id.title, R.id.speed_container_h, R.id.bottom_container, R.id.bottom_action_container, R.id.volume_slider_container})
    public void emptyAction() {

    }

    private void keepScreenOn() {
        // Keeps the screen awake only while bPlaying is true and releases the flag otherwise.
        // playing, paused and ended keep bPlaying up to date.
        if (bPlaying) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @SuppressWarnings("deprecation")
    private void setImageViewSource(ImageView view, int id){
        final int sdk = Build.VERSION.SDK_INT;
        if(sdk >= 21) {
            view.setImageDrawable(getDrawable(id));
        } else {
            view.setImageDrawable(getResources().getDrawable(id));
        }
    }
}
