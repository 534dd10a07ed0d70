/*
 * Drives a native download for one BeatDownloadItem: set the item, prepare, then start or, after a
 * continue query, startContinue, and later pause, resume or cancel. Native events reach
 * onDownloaderCallback, which re-posts to the activity's UI thread, records the reported state,
 * copies sizes or error details into the item and notifies the listener. The operations check
 * _state before calling native code.
 */
package net.zenritra.beatplayer;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class BeatDownloader extends BeatDownloaderNative {
	/**
	 * Values of cmd in onDownloaderCallback; for STATE_CHANGED the second argument is one of the
	 * state codes below.
	 */
	static private final int STATE_CHANGED = 0;
	static private final int DOWNLOAD_ERROR = 1;

	public static final int INITIALIZED = 0;
	public static final int PREPARING = 1;
	public static final int QUERYING_CONTINUE = 2;
	public static final int QUERYING_OVERWRITE = 3;
	public static final int PREPARED = 4;
	public static final int DOWNLOADING = 5;
	public static final int PAUSED = 6;
	public static final int COMPLETED = 7;
	public static final int CANCELLED = 8;
	public static final int ERROR = 9;
	
	public interface Listener {
		public void preparing(BeatDownloader downloader);
		public void queryOverwriteOrContinue(BeatDownloader downloader);
		public void queryOverwrite(BeatDownloader downloader);
		public void prepared(BeatDownloader downloader);
		public void started(BeatDownloader downloader);	
		public void paused(BeatDownloader downloader);	
		public void cancelled(BeatDownloader downloader);
		public void error(BeatDownloader downloader);
		public void completed(BeatDownloader downloader);
	}
	
	private int _state = INITIALIZED;
	/**
	 * Held weakly; once the activity is collected, native events are dropped and _state stops
	 * updating.
	 */
	private WeakReference<Activity> _activity = null;
	private BeatDownloadItem _downloadItem = null;
	private Listener _listener = null;
	
	public int getState() {
		return _state;
	}
	
	public BeatDownloader(Activity activity) {
		super();
		if (activity == null) throw new NullPointerException("activity is null");
		_activity = new WeakReference<Activity>(activity);
		setUDID(BeatPlayerUtil.readDeviceId(activity));
		_state = INITIALIZED;
	}
	
	@Override
	public void release() {
		// Cleared first so that events still queued for the UI thread find no listener.
		_listener = null;
		
		// Native cancel is issued only in the states in which a transfer may be running.
		if (_downloadItem!= null &&
				(_state == PREPARING || _state == DOWNLOADING || _state == PAUSED))
			nativeCancel();
		
		super.release();
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}

	public static void	 updateMetadata(BeatDownloadItem downloadItem) {
	}
	
	public void setDownloadItem(BeatDownloadItem downloadItem) {
		_downloadItem = downloadItem;
		
		// setUID and setSID throw on an empty string, and the item returns "" for an unset key, so
		// the item's UID and SID must be set before this call.
		setUID(downloadItem.UID());
		setSID(downloadItem.SID());
		
		nativeSetMeta(downloadItem.toJSONString());
		nativeSetMovieUrl(downloadItem.mediaLocation());
		nativeSetFileLocation(downloadItem.fileLocation());
	}
	
	public BeatDownloadItem getDownloadItem() {
		return _downloadItem;
	}
	
	public void prepare() {
		if (_downloadItem == null) throw new NullPointerException("Did you call setDownloadItem()?");
		nativePrepare();
	}
	
	public void start() {
		if (_downloadItem == null) throw new NullPointerException("Did you call setDownloadItem()?");
		nativeStart();
	}
	
	/**
	 * Acts only while the continue query is pending; in any other state the call does nothing.
	 */
	public void startContinue() {
		if (_downloadItem == null) throw new NullPointerException("Did you call setDownloadItem()?");
		if (_state == QUERYING_CONTINUE)
			nativeStartContinue();
	}
	
	public void pause() {
		if (_downloadItem == null) throw new NullPointerException("Did you call setDownloadItem()?");
		if (_state == DOWNLOADING)
			nativePause();
	}
	
	public void resume() {
		if (_downloadItem == null) throw new NullPointerException("Did you call setDownloadItem()?");
		if (_state == PAUSED)
			nativeResume();
	}
			
	public void cancel() {
		// Running states are cancelled natively and the state change is left to native events;
		// waiting states need no native work, so they become CANCELLED here with an immediate
		// listener call. INITIALIZED, COMPLETED, CANCELLED and ERROR are ignored.
		if (_state == PREPARING || _state == DOWNLOADING || _state == PAUSED) {
			nativeCancel();
		}
		else if (_state == QUERYING_CONTINUE || _state == QUERYING_OVERWRITE || _state == PREPARED) {
			_state = CANCELLED;
    		if (_listener != null) _listener.cancelled(this);
		}
	}
	
	@Override
	protected void onDownloaderCallback(final int cmd, final int state) { // handled on the UI thread
		Activity activity = _activity.get();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch(cmd) {
					case DOWNLOAD_ERROR:						
						_state = BeatDownloader.ERROR;
						// For DOWNLOAD_ERROR the second argument is not a state but an error code,
						// stored on the item.
						_downloadItem.error = state;
						_downloadItem.errorMsg = nativeGetLastMessage();
						if (_listener != null) _listener.error(BeatDownloader.this);
						break;
					case STATE_CHANGED:
						switch(state) {
						case INITIALIZED:
							break;
						case PREPARING:						
							_state = state;
							if (_listener != null) _listener.preparing(BeatDownloader.this);
							break;
						case QUERYING_CONTINUE:
							_state = state;
							_downloadItem.sizeOnServer = nativeSizeOnServer();
							_downloadItem.sizeDownloaded = nativeSizeDownloaded();
							if (_listener != null) _listener.queryOverwriteOrContinue(BeatDownloader.this);
							break;
						case QUERYING_OVERWRITE:
							_state = state;
							_downloadItem.sizeOnServer = nativeSizeOnServer();
							_downloadItem.sizeDownloaded = nativeSizeDownloaded();
							if (_listener != null) _listener.queryOverwrite(BeatDownloader.this);
							break;
						case PREPARED:
							_state = state;
							// Only the server size is refreshed here; sizeDownloaded keeps its
							// last value.
							_downloadItem.sizeOnServer = nativeSizeOnServer();
							if (_listener != null) _listener.prepared(BeatDownloader.this);
							break;
						case DOWNLOADING:
							_state = state;
							if (_listener != null) _listener.started(BeatDownloader.this);
							break;
						case PAUSED:
							_state = state;
							if (_listener != null) _listener.paused(BeatDownloader.this);			
							break;
						case COMPLETED:
							_state = state;
							if (_listener != null) _listener.completed(BeatDownloader.this);
							break;
						case CANCELLED:
							_state = state;
							if (_listener != null) _listener.cancelled(BeatDownloader.this);
							break;
						}
						break;
					}
				}});
		}
	}

	@Override
	protected void onDownloaderProgress(long downloaded) {
		// Runs on whatever thread delivers progress, without the UI-thread hop, and needs a
		// download item to be set.
		_downloadItem.sizeDownloaded = downloaded;		
	}
}
