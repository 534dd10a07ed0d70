/*
 * Connects an Android activity to a native player library and to an AudioTrack used for PCM
 * output. The static block attempts the library load once per class, and onCreate shows an error
 * dialog and finishes if that load failed. Each setContentView or addContentView call binds the
 * subclass's video view and registers the surface callback. surfaceChanged posts work to the
 * handler, which creates the native player on the first surface and then calls _onPlayerReady.
 * Pause and resume reach the native side only through handlePause and handleResume, which check
 * three shared flags. audioInit must succeed before the audioWrite methods are used, and audioQuit
 * releases the track.
 */
package net.zenritra.beatplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

abstract class BeatPlayerActivityNative extends Activity {
  /**
   * Set true in surfaceChanged and false in surfaceDestroyed; both handlePause and handleResume do
   * nothing while it is false.
   */
  private boolean _bIsSurfaceReady = false;
  /**
   * Starts false, so a resume before any pause has no effect.
   */
  private boolean _bIsActivityPaused = false;
  private boolean _bHasActivityFocus = true;
  private BeatPlayerVideoView _videoView = null;
  private AudioTrack _audioTrack = null;
  /**
   * Bound to the looper of the thread that constructs the activity; posted surface work and player
   * callbacks run there.
   */
  private Handler _handler = new Handler();
  /**
   * Static and shared by every instance: _bLibraryLoaded only means a load was attempted, and
   * success is told by _bLibraryFailed being false.
   */
  static boolean _bLibraryLoaded = false;
  static boolean _bLibraryFailed = false;
  static String _errorMsgLoadFailed = "";
  /**
   * Zero means no native player exists yet, which surfaceChanged uses to decide whether to create
   * one.
   */
  private long nativeHandle = 0;
  private String nativeUDID = null;
  private String nativeSID = null;
  private String nativeUID = null;

  static {
    loadLibrary();
  }

  static void loadLibrary() {
    if (!_bLibraryLoaded) {
      try {
        System.loadLibrary("beatplayer");
      } catch (UnsatisfiedLinkError e) {
        _bLibraryFailed = true;
        _errorMsgLoadFailed = e.getMessage();
      } catch (Exception e) {
        _bLibraryFailed = true;
        _errorMsgLoadFailed = e.getMessage();
      }
      // Set even after a failure, so a failed load is never retried and the error stays recorded
      // for onCreate.
      _bLibraryLoaded = true;
    }
  }

  /**
   * This setter and the two that follow throw NullPointerException on null and
   * IllegalArgumentException on empty input, leaving the earlier value in place.
   */
  void setUDID(String udid) {
    if (null == udid) {
      throw new NullPointerException("UDID is null");
    } else if (udid.isEmpty()) {
      throw new IllegalArgumentException("UDID is empty");
    } else {
      nativeUDID = udid;
    }
  }

  void setSID(String sid) {
    if (null == sid) {
      throw new NullPointerException("SID is null");
    } else if (sid.isEmpty()) {
      throw new IllegalArgumentException("SID is empty");
    } else {
      nativeSID = sid;
    }
  }

  void setUID(String uid) {
    if (null == uid) {
      throw new NullPointerException("UID is null");
    } else if (uid.isEmpty()) {
      throw new IllegalArgumentException("UID is empty");
    } else {
      nativeUID = uid;
    }
  }

  protected void finalize() throws Throwable {
    nativeFinalize();
    super.finalize();
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // finish is called right after the dialog is shown; onCreate still returns normally to the
    // framework.
    if (_bLibraryFailed) {
      showDialog(_errorMsgLoadFailed);
      finish();
    }
  }

  protected void onPause() {
    super.onPause();
    handlePause();
  }

  protected void onResume() {
    super.onResume();
    handleResume();
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Losing focus only records the flag and does not pause; regaining focus tries to resume.
    _bHasActivityFocus = hasFocus;
    if (hasFocus) {
      handleResume();
    }
  }

  @Override
  public void onLowMemory() {
    nativeOnLowMemory();
    super.onLowMemory();
  }

  static native String nativeVersion();

  protected void onDestroy() {
    nativeDispose();
    super.onDestroy();
  }

  private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
    public void surfaceCreated(SurfaceHolder holder) {
    }

    // handlePause must run before the flag is cleared, because it only pauses while the surface is
    // ready.
    public void surfaceDestroyed(SurfaceHolder holder) {
      handlePause();
      _bIsSurfaceReady = false;
      nativeOnSurfaceDestoryed();
    }

    // Stores the real size and marks the surface ready at once; native work is posted, so it runs
    // after this callback returns.
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      _videoView.setSurfaceWidth(width);
      _videoView.setSurfaceHeight(height);
      _bIsSurfaceReady = true;
      _handler.post(new Runnable() {
        @Override
        public void run() {
          if (nativeHandle == 0) {
            long retHandle = nativeCreate();
            // Creation succeeds only when the returned handle is nonzero and equals the
            // nativeHandle field, so that field must already hold the same value when nativeCreate
            // returns.
            if (retHandle != nativeHandle || retHandle == 0) {
              showDialog("플레이어 생성 에러");
              finish();
              return;
            }
            // The native side learns of the surface before the subclass is told the player is
            // ready.
            nativeOnSurfaceChanged();
            _onPlayerReady();
          } else {
            nativeOnSurfaceChanged();
          }
          // A resume that came while there was no surface takes effect now.
          handleResume();
        }
      });
    }
  };

  /**
   * Each call adds surfaceHolderCallback to the holder of the given view and sets its size to 1×1
   * until surfaceChanged reports the real one.
   */
  private void setVideoView(BeatPlayerVideoView videoView) {
    _videoView = videoView;
    SurfaceHolder surfaceHolder = _videoView.getHolder();
    surfaceHolder.addCallback(surfaceHolderCallback);

    videoView.setFocusable(true);
    videoView.setFocusableInTouchMode(true);
    videoView.requestFocus();
    videoView.setSurfaceWidth(1);
    videoView.setSurfaceHeight(1);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Binding happens after super has installed the content, so _getVideoView is called against
    // the new layout; the other overloads follow the same order.
    setVideoView(_getVideoView());
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    setVideoView(_getVideoView());
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    setVideoView(_getVideoView());
  }

  public void addContentView(View view, ViewGroup.LayoutParams params) {
    super.addContentView(view, params);
    setVideoView(_getVideoView());
  }

  /**
   * Pausing needs an unpaused state and a ready surface. For example, a pause with no surface
   * leaves the flag false and never calls nativeOnPause.
   */
  private void handlePause() {
    if (!_bIsActivityPaused) {
      if (_bIsSurfaceReady) {
        _bIsActivityPaused = true;
        nativeOnPause();
      }
    }
  }

  /**
   * Resuming needs all three flags: paused, surface ready and focus held. For example, onResume
   * without focus does nothing, and the later onWindowFocusChanged(true) performs the resume.
   */
  private void handleResume() {
    if (_bIsActivityPaused) {
      if (_bIsSurfaceReady) {
        if (_bHasActivityFocus) {
          _bIsActivityPaused = false;
          nativeOnResume();

          _videoView.setFocusable(true);
          _videoView.setFocusableInTouchMode(true);
          _videoView.requestFocus();
        }
      }
    }
  }

  private void showDialog(String msg) {
    android.app.AlertDialog.Builder dlgAlert = new android.app.AlertDialog.Builder(this);
    dlgAlert.setMessage("An error occurred while trying to start the application. Please try again and/or reinstall."
            + System.getProperty("line.separator")
            + System.getProperty("line.separator") + "Error: " + msg);
    dlgAlert.setTitle("BeatPlayer 에러");
    dlgAlert.setPositiveButton("Exit",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                finish();
              }
            });
    // Not cancelable, so the Exit button is the only way to dismiss it.
    dlgAlert.setCancelable(false);
    dlgAlert.create().show();
  }

  abstract void _onPlayerReady();

  abstract void _onPlayerCallback(int cmd, int state);

  native long nativeCreate();

  native void nativeFinalize();

  native void nativeDispose();

  native void nativeOpen(boolean bFromCallback);

  native void nativeStop(boolean bFromCallback);

  native void nativeClose(boolean bFromCallback);

  native void nativePlay(boolean bFromCallback);

  native void nativePause(boolean bFromCallback);

  native double nativeCurrentTime();

  native boolean nativeStreaming();

  native boolean nativeHasSubtitle();

  native boolean nativeHasAudio();

  native boolean nativeHasVideo();

  native boolean nativeFitToScreen();

  native void nativeSetFitToScreen(boolean fitToScreen);

  native double nativeDuration();

  native double nativePlayRate();

  native void nativeSetPlayRate(double rate);

  native void nativeSetCurrentTime(double dCurrentTime, boolean bFromCallback);

  native void nativeSetMovieUrl(String url);

  native void nativeSetSubtitleUrl(String url);

  native void nativeOnLowMemory();

  native void nativeOnPause();

  native void nativeOnResume();

  native void nativeOnSurfaceChanged();

  native void nativeOnSurfaceDestoryed();

  native String nativePlayedTime();

  native int nativeVideoWidth();

  native int nativeVideoHeight();

  native void nativeSetOption(String option);

  native int nativeCheckDRM();

  native String nativeGetLastMessage();

  /**
   * Reposts to the handler, so _onPlayerCallback always runs on the handler's thread whatever
   * thread calls this.
   */
  void playerCallback(final int cmd, final int state) {
    _handler.post(new Runnable() {
      @Override
      public void run() {
        _onPlayerCallback(cmd, state);
      }
    });
  }

  /**
   * Needs setVideoView to have run first; _videoView is null before that.
   */
  Surface getNativeSurface() {
    SurfaceHolder surfaceHolder = _videoView.getHolder();
    return surfaceHolder.getSurface();
  }

  abstract BeatPlayerVideoView _getVideoView();

  abstract float _getPlayerVolume();

  /**
   * Returns 0 once a track exists, or -1 if the new track fails to initialize.
   */
  @TargetApi(21)
  int audioInit(int sampleRate, boolean is16Bit, boolean isStereo,
                int desiredFrames) {
    int channelConfig = isStereo ? AudioFormat.CHANNEL_OUT_STEREO
            : AudioFormat.CHANNEL_OUT_MONO;
    int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT
            : AudioFormat.ENCODING_PCM_8BIT;
    // Bytes per frame. For example, stereo 16-bit gives 2 × 2 = 4.
    int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);

    Log.v("BeatPlayer",
            "BeatPlayer audio: wanted "
                    + (isStereo ? "stereo" : "mono")
                    + " "
                    + (is16Bit ? "16-bit"
                    : "8-bit")
                    + " "
                    + (sampleRate / 1000f)
                    + "kHz, "
                    + desiredFrames
                    + " frames buffer");

    // Use at least the minimum buffer size the device requires
    desiredFrames = Math.max(
            desiredFrames,
            (AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                    audioFormat) + frameSize - 1)
                    / frameSize);

    // An existing track is reused as it is, and the new arguments are ignored apart from the log
    // line.
    if (_audioTrack == null) {
      _audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
              channelConfig, audioFormat, desiredFrames * frameSize,
              AudioTrack.MODE_STREAM);

      // Instantiating AudioTrack can "succeed" without an exception and
      // the track may still be invalid
      if (_audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
        Log.e("BeatPlayer", "BeatPlayer audio: error");

        // Cleared so that a later call tries to create the track again.
        _audioTrack = null;

        return -1;
      }

      float vol = _getPlayerVolume();
      if (android.os.Build.VERSION.SDK_INT < 21)
        _audioTrack.setStereoVolume(vol, vol);
      else
        _audioTrack.setVolume(vol);
      // Playback starts before any data arrives; in stream mode, later writes are played as they
      // are queued.
      _audioTrack.play();
    }

    Log.v("BeatPlayer",
            "BeatPlayer audio: got "
                    + ((_audioTrack.getChannelCount() >= 2) ? "stereo"
                    : "mono")
                    + " "
                    + ((_audioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit"
                    : "8-bit") + " "
                    + (_audioTrack.getSampleRate() / 1000f) + "kHz, "
                    + desiredFrames + " frames buffer");

    return 0;
  }

  /**
   * write returns the count it accepted. For example, with 4096 shorts a first result of 2048
   * moves ix to 2048 and the rest is written next. A result of 0 sleeps 1 ms and retries. A
   * negative result stops the loop and drops the remaining samples. Needs a successful audioInit,
   * since _audioTrack is used without a null check.
   */
  void audioWriteShortBuffer(short[] buffer) {
    int ix = 0;
    while(ix < buffer.length){
      int result = _audioTrack.write(buffer,ix,buffer.length-ix);
      if (result > 0)
      {
        ix += result;
      }
      else if (result == 0)
      {
        try
        {
          Thread.sleep(1);
        }
        catch (InterruptedException e)
        {
        }
      }
      else
      {
        break;
      }
    }
  }

  /**
   * Same loop as audioWriteShortBuffer, counted in bytes.
   */
  void audioWriteByteBuffer(byte[] buffer) {
    int ix = 0;
    while(ix < buffer.length){
      int result = _audioTrack.write(buffer,ix,buffer.length-ix);
      if (result > 0)
      {
        ix += result;
      }
      else if (result == 0)
      {
        try
        {
          Thread.sleep(1);
        }
        catch (InterruptedException e)
        {
        }
      }
      else
      {
        break;
      }
    }
  }


  @TargetApi(21)
  void audioSetVolume(float volume) {
    if (_audioTrack != null) {
      if (android.os.Build.VERSION.SDK_INT < 21) {
        _audioTrack.setStereoVolume(volume, volume);
      } else {
        _audioTrack.setVolume(volume);
      }
    }
  }

  /**
   * flush discards queued data before stop and release; clearing the field lets audioInit build a
   * new track, and a second call does nothing.
   */
  void audioQuit() {
    if (_audioTrack != null) {
      _audioTrack.pause();
      _audioTrack.flush();
      _audioTrack.stop();
      _audioTrack.release();
      _audioTrack = null;
    }
  }

}
