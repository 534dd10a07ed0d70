/*
 * Runs an activity that owns one BeatPlayerLocal and connects it to the native player base class,
 * which reports native events back through _onPlayerCallback. Each player command records a single
 * pending command, disables the UI and starts an asynchronous native call. The matching native
 * callback then clears the pending command, re-enables the UI, updates the play state, records a
 * play event and notifies the listener. A timer polls the native media time every 100 ms. Each
 * item's MediaTimeTracker collects start and end events, which calculate() turns into a log string
 * and the total media and real durations played.
 */
package net.zenritra.beatplayer;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.Period;

/**
 * BeatPlayerActivity is a main activity class which holds a BeatPlayerLocal object for playing video contents.
 * It is designed for easy integration to BeatPlayer library.
 * */
public abstract class BeatPlayerActivity extends BeatPlayerActivityNative {
	/**
	 * BeatPlayerLocal is a default implementation of BeatPlayer interface.
	 * */
	private BeatPlayerLocal		_player;
	
	/**
	 * BeatPlayerLocal lets developpers to disable UI objects related to the player while the player is in the middle of a player action.
	 * Whenever a player action is requested via BeatPlayerLocal, it calls disableUI() to disable UI temporarily.
	 * Once the player completes the action, it then calls enableUI() to signal the main activity that an asynchronous player action was completed.
	 * BeatPlayerActivity class invokes onPlayerReady() once the native player is ready.
	 * Subclassing this class would be easy since the major player control logic is handled internally.
	 * */
	public abstract void disableUI();
	public abstract void enableUI();
	
	/**
	 * BeatPlayerVideoView lays out video and subtitle views and provides interface to control how to show them on screen.
	 * */
	public abstract BeatPlayerVideoView getVideoView();
	
	/**
	 * BeatPlayerLocal lets developpers to hook up any required jobs via onPlayerReady() once the player is ready.
	 * */
	public abstract void onPlayerReady(BeatPlayer player);
	
	/**
	 * The device id is handed to the native base before super.onCreate runs. The player is created
	 * only once, and its constructor starts the media time polling timer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setUDID(BeatPlayerUtil.readDeviceId(this));
		super.onCreate(savedInstanceState);

		if ( _player == null )
			_player = new BeatPlayerLocal();
	}
	
	/**
	 * Pauses the native player directly and synchronously, without a pending command. The PAUSED
	 * callback is therefore ignored by playerPlayStateChangedHandler, and _playState and the
	 * tracker stay unchanged.
	 */
	@Override
	protected void onPause() {
		this.nativePause(true);
		super.onPause();
	}
	
	/**
	 * Closes the current item synchronously, then cancels the polling timer before the activity is
	 * torn down.
	 */
	@Override
	protected void onDestroy() {
		_player.close(true);
		_player.dispose();
		super.onDestroy();
	}
	
	@Override
	void _onPlayerReady() {
		this.onPlayerReady(_player);
	}
	
	@Override
	void _onPlayerCallback(int cmd, int state) {
		_player.playerCallback(cmd, state);
	}

	@Override
	BeatPlayerVideoView _getVideoView() {
		return this.getVideoView();
	}
	
	/**
	 * Returns 0 when muted, otherwise the volume preference; the ducked level set by lowerVolume
	 * is not reflected here.
	 */
	@Override
	float _getPlayerVolume() {
		return (_player.isMuted()) ? 0f : _player.volume();
	}
	
	/**
	 * Implements the player as a state machine driven by native callbacks. Commands may come from
	 * any thread, and the native results arrive later through playerCallback. Callbacks and
	 * commands share the synchronized lock on this object.
	 */
	private class BeatPlayerLocal implements BeatPlayer {
		private BeatPlayItem	_currentItem = null;
		/**
		 * Holds the item being closed, so the closed callback can still report it after the CLOSED
		 * handler sets _currentItem to null.
		 */
		private BeatPlayItem	_closingItem = null;

		private BeatPlayer.Listener _callback = null;
		private boolean			_muted = false;		// mute preference
		private float			_volume = 1f;		// volume preference
		/**
		 * Target level for restoreVolume. setVolume keeps it equal to _volume, while DUCK_VOL is
		 * only applied to the audio output.
		 */
		private float			_volumeRestore = 1f;
		private final float		DUCK_VOL = 0.2f;
		
		public void setListener(BeatPlayer.Listener callback) {
			_callback = callback;
		}

		private Timer _timer;
		/**
		 * Runs on the Timer thread every 100 ms after a 100 ms delay. It stores the native current
		 * time on the item, reports it, and advances the tracker's final media time. Polling is
		 * skipped while a close is pending. The cast works because open assigns this class's
		 * MediaTimeTracker to every item.
		 */
		private TimerTask _timerTask = new TimerTask() {
			@Override
			public void run() {
				if ( _currentItem != null && _pendingUICommand != UICMD_CLOSE ) {
					_currentItem.currentMediaTime = nativeCurrentTime();
					if ( _callback != null )
						_callback.currentTimeChanged(BeatPlayerLocal.this, _currentItem, _currentItem.currentMediaTime);
					((BeatPlayerLocal.MediaTimeTracker)_currentItem.mediaTimeTracker).updateMediaTime(_currentItem.currentMediaTime);
				}
			}
		};
		
		/**
		 * Cancels the timer; after this no further time polling happens for this player.
		 */
		void dispose() {
			_timer.cancel();
		}
		
		/**
		 * Only one command is pending at a time. Each command overwrites the previous value, and
		 * the callback handlers act only when their own command is the pending one.
		 */
		private static final int UICMD_NONE = 0;
		private static final int UICMD_OPEN = 1;
		private static final int UICMD_CLOSE = 2;
		private static final int UICMD_STOP = 3;
		private static final int UICMD_PAUSE = 4;
		private static final int UICMD_PLAY = 5;
		private static final int UICMD_SEEK = 6;
		private static final int UICMD_RATE = 7;
		
		/**
		 * Values of the state argument for OPEN_STATE_CHANGED callbacks. PAUSED (1) is also used
		 * as a play state, next to STOPPED (0) and PLAYING (2).
		 */
		private static final int CLOSED = 0;
		private static final int PAUSED = 1;
		private static final int LOADED = 2;
		private static final int OPENED = 3;
		
		private static final int STOPPED = 0;
		private static final int PLAYING = 2;
		
		/**
		 * Values of the cmd argument that the native side passes to playerCallback.
		 */
		private static final int PLAY_STATE_CHANGED = 1;
		private static final int OPEN_STATE_CHANGED = 0;
		private static final int PLAY_SEEK_DONE = 4;
		private static final int PLAY_COMPLETED = 8;
		private static final int PLAY_ERROR = 9;
		
		/**
		 * Holds PLAYING exactly while the tracker has a START_OF_PLAY event with no matching
		 * END_OF_PLAY yet.
		 */
		private int _playState;
		
		// unable to operate on native player while the current operation has any pending operations
		private int _pendingUICommand = UICMD_NONE;
		
		BeatPlayerLocal() {
			_pendingUICommand = UICMD_NONE;
			_playState = STOPPED;  // in native play state
	
			_timer = new Timer();
			_timer.schedule(_timerTask, 100, 100);
		}
		
		/**
		 * A null mediaLocation fails with a NullPointerException at isEmpty. Any loaded item is
		 * closed synchronously first. The UI stays disabled until the OPENED callback arrives.
		 */
		@Override
		public synchronized void open(BeatPlayItem playItem) {
			if ( playItem == null )
				throw new NullPointerException("playItem is null");
			
			if ( playItem.mediaLocation().isEmpty() )
				throw new IllegalArgumentException("Empty mediaLocation on playItem");
				
			// disable UI while the player waits for next scheduled task completion
			BeatPlayerActivity.this.disableUI();
			
			// close the item if it is loaded
			if ( _currentItem != null ) {
				this.close(true);
			}
			
			_pendingUICommand = UICMD_OPEN;
			
			// The item is reset and given a fresh tracker, so events from an earlier play of the
			// same item are not mixed in.
			playItem.initialize();
			playItem.mediaTimeTracker = new MediaTimeTracker();
			_playState = STOPPED;
			
			_currentItem = playItem;
			
			BeatPlayerActivity.this.setUID(playItem.UID());
			BeatPlayerActivity.this.setSID(playItem.SID());
			
			// Identifiers and URLs must be set before nativeOpen. The open runs asynchronously,
			// and its results come back as LOADED and OPENED.
			BeatPlayerActivity.this.nativeSetMovieUrl(playItem.mediaLocation());
			BeatPlayerActivity.this.nativeSetSubtitleUrl(playItem.subtitleLocation());
			BeatPlayerActivity.this.nativeOpen(false);
			
			// wait for playerOpenStateChangedHandler() to complete
		}

		@Override
		public synchronized void close() {
			this.close(false);
		}
		
		/**
		 * Does nothing when no item is loaded. If playback is running, the open play block is
		 * ended first with a system-issued END_OF_PLAY event. The pending CLOSE stops the timer
		 * from polling and lets the CLOSED handler finish the close.
		 */
		public void close(boolean bSync) {
			if ( _currentItem != null ) {
				_pendingUICommand = UICMD_CLOSE;
				
				// on close, do not disable UI but prevent callback handlers from being executed
				
				// record the end of the current play block
				if ( _playState == PLAYING ) {
					_currentItem.currentMediaTime = BeatPlayerActivity.this.nativeCurrentTime();
					((BeatPlayerLocal.MediaTimeTracker)_currentItem.mediaTimeTracker)
						.pushPlayEvent(_currentItem.currentMediaTime, this.playRate(), MediaTimeTracker.PlayEvent.END_OF_PLAY, MediaTimeTracker.PlayEvent.BY_SYSTEM );
				}
				
				_closingItem = _currentItem;
				BeatPlayerActivity.this.nativeClose(bSync);
				
				// wait for playerOpenStateChangedHandler() to complete
			}
		}

		/**
		 * Like pause and play, this does nothing without an item. The UI stays disabled until the
		 * matching play state arrives.
		 */
		@Override
		public synchronized void stop() {
			if ( _currentItem != null ) {
				_pendingUICommand = UICMD_STOP;
				BeatPlayerActivity.this.disableUI();
				
				BeatPlayerActivity.this.nativeStop(false);
			
				// wait for playerPlayStateChangedHandler() to complete
			}
		}

		@Override
		public synchronized void pause() {
			if ( _currentItem != null ) {
				_pendingUICommand = UICMD_PAUSE;			
				BeatPlayerActivity.this.disableUI();

				BeatPlayerActivity.this.nativePause(false);
				
				// wait for playerPlayStateChangedHandler() to complete
			}
		}

		@Override
		public synchronized void play() {
			if ( _currentItem != null ) {
				_pendingUICommand = UICMD_PLAY;
				BeatPlayerActivity.this.disableUI();
				
				BeatPlayerActivity.this.nativePlay(false);
			
				// wait for playerPlayStateChangedHandler() to complete		
			}
		}

		@Override
		public void setCurrentTime(double targetTime) {
			this.setCurrentTime(targetTime, true);	
		}
		
		/**
		 * Example: playing since 10.0s and seeking at 25.0s to 60.0s ends the block at 25.0s with
		 * GAPPED_BY_USER. PLAY_SEEK_DONE then opens a new block at 60.0s with STARTED_BY_USER.
		 */
		@Override
		public synchronized void setCurrentTime(double targetTime, boolean bSeekToKeyFrame) {
			if ( _currentItem != null ) {
				_pendingUICommand = UICMD_SEEK;
				BeatPlayerActivity.this.disableUI();
				
				// record the end of the current play block before the seek gap
				
				if ( _playState == PLAYING ) {
					((BeatPlayerLocal.MediaTimeTracker)_currentItem.mediaTimeTracker)
						.pushPlayEvent(BeatPlayerActivity.this.nativeCurrentTime(), this.playRate(), MediaTimeTracker.PlayEvent.END_OF_PLAY, MediaTimeTracker.PlayEvent.GAPPED_BY_USER);
				}
				
				BeatPlayerActivity.this.nativeSetCurrentTime(targetTime, bSeekToKeyFrame);
				
				// wait for playerCallback(PLAY_SEEK_DONE) to complete
			}			
		}

		/**
		 * The block is ended using playRate() before nativeSetPlayRate is called, so the time
		 * played so far is credited at the old rate. The new rate is recorded when PLAY_SEEK_DONE
		 * arrives.
		 */
		@Override
		public synchronized void setPlayRate(double rate) {
			if ( _currentItem != null ) {
				_pendingUICommand = UICMD_RATE;
				BeatPlayerActivity.this.disableUI();
				
				// record the end of the current play block before the rate change

				if ( _playState == PLAYING ) {
					((BeatPlayerLocal.MediaTimeTracker)_currentItem.mediaTimeTracker)
						.pushPlayEvent(BeatPlayerActivity.this.nativeCurrentTime(), this.playRate(), MediaTimeTracker.PlayEvent.END_OF_PLAY, MediaTimeTracker.PlayEvent.GAPPED_BY_RATE );
				}
				
				BeatPlayerActivity.this.nativeSetPlayRate(rate);
				
				// wait for playerCallback(PLAY_SEEK_DONE) to complete
			}
		}
		
		@Override
		public synchronized void setFitToScreen(boolean bFitToScreen) {
			BeatPlayerActivity.this.nativeSetFitToScreen(bFitToScreen);
		}
		
		@Override
		public double playRate() {
			return BeatPlayerActivity.this.nativePlayRate();
		}
		
		@Override
		public boolean isFitToScreen() {
			return BeatPlayerActivity.this.nativeFitToScreen();
		}

		/**
		 * Acts only on a change. Unmuting restores the _volume preference, not a ducked level.
		 */
		@Override
		public synchronized void setMuted(boolean bMute) {
			if ( _muted != bMute ) {
				_muted = bMute;
				if ( _muted )
					BeatPlayerActivity.this.audioSetVolume(0.0f);
				else
					BeatPlayerActivity.this.audioSetVolume(_volume);
			}
		}

		@Override
		public boolean isMuted() {
			return _muted;
		}

		/**
		 * While muted, the new level is only stored, and it is applied when the player is unmuted.
		 */
		@Override
		public synchronized void setVolume(float vol) {
			if ( _volume != vol ) {
				_volume = vol;
				_volumeRestore = vol;
				if ( !this.isMuted() )
					BeatPlayerActivity.this.audioSetVolume(vol);
			}
		}

		@Override
		public float volume() {
			return _volume;
		}
		
		@Override
		public synchronized void restoreVolume() {
			if ( !this.isMuted() )
				BeatPlayerActivity.this.audioSetVolume(_volumeRestore);
		}
		
		/**
		 * Ducks the output to DUCK_VOL without touching the _volume preference. While muted,
		 * nothing is changed.
		 */
		@Override
		public synchronized void lowerVolume() {
			if ( !this.isMuted() )
				BeatPlayerActivity.this.audioSetVolume(DUCK_VOL);
		}
		
		/**
		 * Each state is handled only while OPEN or CLOSE is pending. LOADED keeps OPEN pending,
		 * whereas OPENED clears it. A LOADED that arrives after OPENED is therefore ignored, and
		 * the item's duration is then not read.
		 */
		final void playerOpenStateChangedHandler(int state) {
			switch(state) {
			case OPENED:
				{
					if ( _pendingUICommand == UICMD_OPEN ) {
						_pendingUICommand = UICMD_NONE;

						BeatPlayerActivity.this.enableUI();

						if ( _currentItem != null ) {
							_currentItem.videoWidth = BeatPlayerActivity.this.nativeVideoWidth();
							_currentItem.videoHeight = BeatPlayerActivity.this.nativeVideoHeight();
						}
						if ( _callback != null )
							_callback.opened(this, _currentItem);
					}
				}
				break;
			case LOADED:
				{
					if ( _pendingUICommand == UICMD_OPEN ) {

						if ( _currentItem != null ) {
							_currentItem.duration = BeatPlayerActivity.this.nativeDuration();
						}
						if ( _callback != null )
							_callback.loaded(this, _currentItem);
					}
				}
				break;
			case CLOSED:
				{
					// CLOSED resets the play state even if STOPPED never arrived, drops the closed
					// item and reports the item saved at close time.
					if ( _pendingUICommand == UICMD_CLOSE ) {
						_pendingUICommand = UICMD_NONE;

						// CLOSED should complete successfully in any case
						// Sending callback with player item regardless of playerPlayStateChanged(STOPPED) has happened
						_playState = STOPPED;
						_currentItem = null;
						if ( _callback != null )
							_callback.closed(this, _closingItem);
					}
				}
				break;
			}
		}
		
		/**
		 * Each state is handled only when its own command is pending. Tracker events are pushed
		 * only on an actual change into or out of PLAYING. For example, stopping while paused
		 * pushes no event and leaves _playState at PAUSED.
		 */
		final void playerPlayStateChangedHandler(int state) {
				switch(state) {
				case PLAYING:
					{
						if ( _pendingUICommand == UICMD_PLAY ) {
							_pendingUICommand = UICMD_NONE;
							
							BeatPlayerActivity.this.enableUI();
							
							// PLAYING can be received multiple times
							if ( _playState != PLAYING ) {							
								// Opens a new play block at the current media time and rate.
								_playState = PLAYING;
								if ( _currentItem != null ) {
									((BeatPlayerLocal.MediaTimeTracker)_currentItem.mediaTimeTracker)
										.pushPlayEvent(BeatPlayerActivity.this.nativeCurrentTime(), this.playRate(), MediaTimeTracker.PlayEvent.START_OF_PLAY, MediaTimeTracker.PlayEvent.START_OF_BLOCK);
								}
							}
							if ( _callback != null )
								_callback.playing(this, _currentItem);
						}
					}
					break;
				case STOPPED:
					{
						if ( _pendingUICommand == UICMD_STOP ) {
							_pendingUICommand = UICMD_NONE;
							
							BeatPlayerActivity.this.enableUI();
							
							// STOPPED can be received multiple times
							if ( _playState == PLAYING ) {
								_playState = STOPPED;
								if ( _currentItem != null ) {
									((BeatPlayerLocal.MediaTimeTracker)_currentItem.mediaTimeTracker)
										.pushPlayEvent(BeatPlayerActivity.this.nativeCurrentTime(), this.playRate(), MediaTimeTracker.PlayEvent.END_OF_PLAY, MediaTimeTracker.PlayEvent.STOP);
								}
							}
							if ( _callback != null )
								_callback.stopped(this, _currentItem);
						}
					}
					break;
				case PAUSED:
					{
						if ( _pendingUICommand == UICMD_PAUSE ) {
							_pendingUICommand = UICMD_NONE;
							
							BeatPlayerActivity.this.enableUI();
							
							// PAUSED can be received multiple times
							if ( _playState == PLAYING ) {
								_playState = PAUSED;
								if ( _currentItem != null ) {
									((BeatPlayerLocal.MediaTimeTracker)_currentItem.mediaTimeTracker)
										.pushPlayEvent(BeatPlayerActivity.this.nativeCurrentTime(), this.playRate(), MediaTimeTracker.PlayEvent.END_OF_PLAY, MediaTimeTracker.PlayEvent.PAUSE);
								}
							}
							if ( _callback != null )
								_callback.paused(this, _currentItem);
						}
					}
					break;
				}
		}
		
		/**
		 * Entry point for all native notifications, reached through _onPlayerCallback. Being
		 * synchronized, it never interleaves with the command methods, and the two state handlers
		 * are called only from here.
		 */
		final synchronized void playerCallback(int cmd, int state) {
			switch(cmd) {
			case OPEN_STATE_CHANGED:
				this.playerOpenStateChangedHandler(state);
				break;
			case PLAY_STATE_CHANGED:
				this.playerPlayStateChangedHandler(state);
				break;
			// One native notification ends both seeks and rate changes, so the pending command
			// decides which listener method runs.
			case PLAY_SEEK_DONE:
				{
					if ( _pendingUICommand == UICMD_SEEK ) {
						_pendingUICommand = UICMD_NONE;
						
						// push regular playing event after seek completion
						
						if ( _playState == PLAYING && _currentItem != null ) {
							((BeatPlayerLocal.MediaTimeTracker)_currentItem.mediaTimeTracker)
								.pushPlayEvent(BeatPlayerActivity.this.nativeCurrentTime(), this.playRate(), MediaTimeTracker.PlayEvent.START_OF_PLAY, MediaTimeTracker.PlayEvent.STARTED_BY_USER);
						}
						
						BeatPlayerActivity.this.enableUI();
						
						if ( _callback != null )
							_callback.seekDone(this, _currentItem);
					}
					else if ( _pendingUICommand == UICMD_RATE ) {
						_pendingUICommand = UICMD_NONE;
						
						if ( _playState == PLAYING && _currentItem != null )
							((BeatPlayerLocal.MediaTimeTracker)_currentItem.mediaTimeTracker)
								.pushPlayEvent(BeatPlayerActivity.this.nativeCurrentTime(), this.playRate(), MediaTimeTracker.PlayEvent.START_OF_PLAY, MediaTimeTracker.PlayEvent.STARTED_BY_RATE);
						
						BeatPlayerActivity.this.enableUI();
						
						if ( _callback != null )
							_callback.playRateChanged(this, _currentItem);
					}
				}
				break;
			// Neither _playState nor the pending command changes here, and no END_OF_PLAY is
			// pushed. The play block stays open, and calculate(mediaTime) can close it later.
			case PLAY_COMPLETED:
				{
					// We have reached the end. Make sure the video is not actually playing.
					BeatPlayerActivity.this.nativePause(true);
					
					// PlayStateChanged(STOPPED) is not generated for end of file
										
					if ( _callback != null )
						_callback.ended(this, _currentItem);
				}
				break;
			// The state argument carries the error code, and NOERROR is ignored. The pending
			// command and the UI state are left as they are.
			case PLAY_ERROR:
				{
					if ( state != BeatItem.NOERROR ) {
						if ( _currentItem != null ) {
							_currentItem.error = state;
							_currentItem.errorMsg = BeatPlayerActivity.this.nativeGetLastMessage();
						}
						if ( _callback != null )
							_callback.error(this, _currentItem);
					}
				}
				break;
			}
			
		}

		/**
		 * Records play blocks as START_OF_PLAY/END_OF_PLAY event pairs with media times, rates and
		 * wall clock times. It also keeps the furthest media time reported by the timer.
		 * calculate() must run before the totals and the log are read, which stay empty or zero
		 * until then.
		 */
		class MediaTimeTracker implements BeatPlayItem.MediaTimeTracker {
			
			/**
			 * Wall clock time of the first pushed event, used as time zero for the event log.
			 */
			private Instant			firstTimeEvent = new Instant(0);
			private Instant			finalMediaTime = new Instant(0);

			private double			totalPlayedMediaDuration = 0.0;
			private double			totalPlayedRealDuration = 0.0;
			private String			playLog = "";
		
			/**
			 * Both evt and issuedBy hold one-character codes that are written into the log. The
			 * user and rate codes are shared between the start and gap cases.
			 */
			class PlayEvent implements Cloneable {
				public static final String END_OF_PLAY = ")";
				public static final String START_OF_PLAY = "(";
				public static final String START_OF_BLOCK = ">";
				public static final String END_OF_DATA = "=";
				public static final String PAUSE = "|";
				public static final String STOP = "#";

				double			playRate = 1.0;
				/**
				 * Captured when the event is constructed, so it records when the event was pushed.
				 */
				Instant		timeEvent = new Instant();		// system time
				Instant		mediaTime;						// media time
				String			evt;
				String			issuedBy;
				
				public static final String BY_SYSTEM = ".";
				public static final String STARTED_BY_USER = "^";
				public static final String GAPPED_BY_USER = "^";
				public static final String GAPPED_BY_RATE = "R";
				public static final String STARTED_BY_RATE = "R";
				
				/**
				 * Stores media time as an Instant whose milliseconds equal the media position,
				 * rounded to 100 ms by timeFloor.
				 */
				PlayEvent(double mediaTime, double rate, String evt, String issued) {
					this.mediaTime = new Instant(timeFloor(mediaTime));
					this.playRate = rate;
					this.evt = evt;
					this.issuedBy = issued;
				}
				
				@Override
				public Object clone() {
					PlayEvent obj = null;
			        try {
			        	obj = (PlayEvent) super.clone();
			        	// clone all members explicitly
			        	obj.timeEvent = new Instant(this.timeEvent);
			        	obj.mediaTime = new Instant(this.mediaTime);
			        	obj.playRate = this.playRate;
			        	obj.evt = this.evt;
			        	obj.issuedBy = this.issuedBy;
			        } catch (CloneNotSupportedException e) {
			            e.printStackTrace();
			        }
			        return obj;
				}
			}
			
			/**
			 * A media time interval together with the rate at which it was played.
			 */
			class TimeRange  implements Cloneable {
				double playRate = 1.0;
				Interval interval;

				TimeRange(Instant start, Instant end, double rate) {
					this.interval = new Interval(start, end);
					this.playRate = rate;
				}
				
				Duration durationMediaTime() {
					return interval.toDuration();
				}
				
				/**
				 * Real time equals media seconds divided by the rate, rounded to 100 ms. For
				 * example, 30.0s at 2.0x gives timeFloor(15.0) = 15000 ms.
				 */
				Duration durationRealTime() {
					return new Duration(timeFloor(durationMediaTime().getMillis() / 1000.0 / playRate));
				}
				
				@Override
				public Object clone() {
					TimeRange obj = null;
			        try {
			        	obj = (TimeRange) super.clone();
			        	obj.interval = new Interval(this.interval);
		        		obj.playRate = this.playRate;
			        } catch (CloneNotSupportedException e) {
			            e.printStackTrace();
			        }
			        return obj;
				}
			}
			
			private ArrayList<PlayEvent> arrPlayEvent = new ArrayList<PlayEvent>();
			
			/**
			 * Converts seconds to milliseconds rounded to the nearest 100 ms. For example, 12.34
			 * gives floor(123.9)*100 = 12300 and 12.37 gives floor(124.2)*100 = 12400.
			 */
			long timeFloor(double time) {
				return (long)(Math.floor(time * 10 + 0.5) * 100);
			}
			
			/**
			 * Only moves forward, so seeking back never lowers the final media time.
			 */
			synchronized void updateMediaTime(double mediaTime) {
				Instant mediaTimeInstant = new Instant(timeFloor(mediaTime));
				if ( finalMediaTime.isBefore(mediaTimeInstant) ) {
					finalMediaTime = mediaTimeInstant;
				}
			}
			
			void pushPlayEvent(double mediaTime, double rate, String evt, String issued) {
				pushPlayEvent(new PlayEvent(mediaTime, rate, evt, issued));
			}
			
			/**
			 * The first event pushed sets the log's time zero.
			 */
			void pushPlayEvent(PlayEvent e) {
				synchronized(this) {
					if ( arrPlayEvent.isEmpty() ) {
						firstTimeEvent = new Instant(e.timeEvent);
					}
					arrPlayEvent.add(e);
				}
			}
			
			@Override
			public void calculate() {
				// A negative media time means an open block is never closed artificially.
				calculate(-1.0);
			}
			
			/**
			 * Copies the events under the lock and builds the results outside it. bal counts open
			 * blocks, and playRate ends as the rate of the last event. The closing END_OF_DATA
			 * event is added only to the copy, so repeated calls do not pile up events. An empty
			 * event list resets the log and both totals.
			 */
			@Override
			public void calculate(double mediaTime) {
				ArrayList<PlayEvent> arrTempPlayEvent = new ArrayList<PlayEvent>();
				
				synchronized(this) {
					if ( arrPlayEvent.size() == 0 ) {
						playLog = "";
						totalPlayedMediaDuration = 0f;
						totalPlayedRealDuration = 0f;
						return;
					}
					
					int bal = 0;
					double playRate = 1.0;
					for(PlayEvent e : arrPlayEvent) {
						arrTempPlayEvent.add(e);
						
						if ( e.evt.equals(PlayEvent.START_OF_PLAY) ) {
							bal++;
						}
						else if ( e.evt.equals(PlayEvent.END_OF_PLAY) ) {
							bal--;
						}
						playRate = e.playRate;
					}
					// artificially close incomplete play block with given mediaTime
					// if requested
					if ( mediaTime > 0f && bal > 0 ) {
						if ( _playState == PLAYING )
							arrTempPlayEvent.add(new PlayEvent(mediaTime, playRate, PlayEvent.END_OF_PLAY, PlayEvent.END_OF_DATA));
					}
				}
		
				// create playlog
				StringBuffer sb = new StringBuffer();
				Period dur;
				// Each entry is written as minutes:seconds since the first event, then media
				// seconds, rate and issuer. getMinutes is only the minutes field of the Joda
				// Period, so hours are not included in min.
				for(PlayEvent e : arrTempPlayEvent) {
					dur = new Period(firstTimeEvent, e.timeEvent);
					int min = dur.getMinutes();
					int sec = dur.getSeconds();
					if ( e.evt.equals(PlayEvent.START_OF_PLAY) ) {
						sb.append(String.format(Locale.KOREA, "(%d:%02d/%.1fs/%.1fx/%s,", min, sec, (double)e.mediaTime.getMillis() / 1000.0, e.playRate, e.issuedBy));
					}
					else if ( e.evt.equals(PlayEvent.END_OF_PLAY) ) {
						sb.append(String.format(Locale.KOREA, "%d:%02d/%.1fs/%.1fx/%s)", min, sec, (double)e.mediaTime.getMillis() / 1000.0, e.playRate, e.issuedBy));
					}
					else {
						sb.append(String.format(Locale.KOREA, "[%d:%02d/%.1fs/%.1fx/%s]", min, sec, (double)e.mediaTime.getMillis() / 1000.0, e.playRate, e.issuedBy));
					}
				}
				String evtLog = sb.toString();
				
				// calculate total played real duration, total played media duration
				ArrayList<TimeRange> arrTimeRange = createTimeRanges(arrTempPlayEvent);
				ArrayList<TimeRange> arrTimeRangeCombined = combineTimeRanges(arrTimeRange);
				
				sb = new StringBuffer();
				double totalRealDuration = 0;
				for(TimeRange r : arrTimeRange) {
					sb.append(String.format(Locale.KOREA, "%.1f:%.1f:%.1f:%.1fx ", (double)r.interval.getStart().getMillis()/1000.0, (double)r.interval.getEnd().getMillis()/1000.0, (double)r.durationRealTime().getMillis() / 1000.0, r.playRate));
					totalRealDuration += (double)r.durationRealTime().getMillis() / 1000.0;
				}
				
				// The range log lists start:end:real:rate for each range, then a slash and
				// start:end:media for each merged range.
				if ( arrTimeRangeCombined.size() > 0 ) sb.append("/");
				double totalMediaDuration = 0;
				for(TimeRange r : arrTimeRangeCombined) {
					sb.append(String.format(Locale.KOREA, " %.1f:%.1f:%.1f", (double)r.interval.getStart().getMillis()/1000.0, (double)r.interval.getEnd().getMillis()/1000.0, (double)r.durationMediaTime().getMillis() / 1000.0));
					totalMediaDuration += (double)r.durationMediaTime().getMillis() / 1000.0;
				}
				
				String rangeLog = sb.toString();
				playLog = evtLog + " / " + rangeLog;
				totalPlayedRealDuration = totalRealDuration;
				totalPlayedMediaDuration = totalMediaDuration;
			}

			/**
			 * Pairs each START_OF_PLAY with the next END_OF_PLAY and skips any START events in
			 * between. Pairs spanning 200 ms of media time or less are dropped, which also keeps a
			 * Joda Interval from ever getting an end before its start.
			 */
			ArrayList<TimeRange> createTimeRanges(ArrayList<PlayEvent> arr) {
				ArrayList<TimeRange> result = new ArrayList<TimeRange>();
				
				Iterator<PlayEvent> itr = arr.iterator();
				while( itr.hasNext() ) {
					PlayEvent e_start = itr.next();
					if ( e_start.evt.equals(PlayEvent.START_OF_PLAY) ) {
						while( itr.hasNext() ) {
							PlayEvent e_end = itr.next();
							if ( e_end.evt.equals(PlayEvent.END_OF_PLAY) ) {
								if ( new Duration(e_start.mediaTime, e_end.mediaTime).getMillis() > 200 )
									result.add(new TimeRange(e_start.mediaTime, e_end.mediaTime, e_start.playRate));
								break;
							}
						}
					}
				}
				sortTimeRanges(result);
				return result;
			}
			
			/**
			 * Orders ranges by start time, then by end time, as combineTimeRanges requires.
			 */
			void sortTimeRanges(ArrayList<TimeRange> arr) {
				Collections.sort(arr, new Comparator<TimeRange>() {
					public int compare(TimeRange lhs, TimeRange rhs) {
						if ( lhs.interval.getStart().equals(rhs.interval.getStart()) )
							return lhs.interval.getEnd().compareTo(rhs.interval.getEnd());
						return lhs.interval.getStart().compareTo(rhs.interval.getStart());
					}
				});
			}
			
			/**
			 * Merges overlapping ranges in sorted order into clones, so the input ranges stay
			 * unchanged. Joda's overlaps is false for ranges that only touch, such as 0–10 and
			 * 10–20, and those stay separate. A merged range keeps the rate of its first member.
			 */
			ArrayList<TimeRange> combineTimeRanges(ArrayList<TimeRange> arr) {
				ArrayList<TimeRange> result = new ArrayList<TimeRange>();
				
				TimeRange current = null;
				for(TimeRange r : arr) {
					if ( current == null ) {
						current = (TimeRange)r.clone();
					}
					else {
						if ( current.interval.overlaps(r.interval) ) {
							long start = current.interval.getStart().isBefore(r.interval.getStart()) ? current.interval.getStart().getMillis() : r.interval.getStart().getMillis();
							long end = current.interval.getEnd().isAfter(r.interval.getEnd()) ? current.interval.getEnd().getMillis() : r.interval.getEnd().getMillis();
							current.interval = new Interval(start, end);
						}
						else {
							result.add(current);
							current = (TimeRange)r.clone();
						}
					}
				}
				if ( current != null ) {
					result.add(current);
				}
				return result;
			}

			/**
			 * Converts the furthest polled media time back to seconds.
			 */
			@Override
			public double getFinalMediaTime() {
				return (double)finalMediaTime.getMillis()/1000.0;
			}

			@Override
			public double getTotalPlayedMediaDuration() {
				return totalPlayedMediaDuration;
			}

			@Override
			public double getTotalPlayedRealDuration() {
				return totalPlayedRealDuration;
			}

			@Override
			public String getPlayEventLog() {
				return playLog;
			}
		}
	}
}
