/*
 * Base of BeatDownloader that binds it to a native downloader object: it loads the library,
 * creates the native object in the constructor, keeps the id strings in fields and forwards native
 * events to abstract hooks.
 */
package net.zenritra.beatplayer;

abstract class BeatDownloaderNative {
	static {
		BeatPlayerActivityNative.loadLibrary();
	}
	
	private long nativeHandle = 0;
	private String nativeUDID = null;
	private String nativeSID = null;
	private String nativeUID = null;
	
	static native String nativeVersion();
	native long nativeCreate();
	native void nativeSetOption(String optionText);
	native void nativeSetMovieUrl(String movieUrl);
	native void nativeSetSubtitleUrl(String subtitleUrl);
	native void	nativeSetMeta(String metaData);
	native void	nativeSetFileLocation(String fileLocation);
	native String	nativeGetLastMessage();
	native void nativeStart();
	native void nativeStartContinue();
	native void nativePrepare();
	native void nativeResume();
	native void nativePause();	
	native void nativeCancel();	
	native long nativeSizeOnServer();
	native long nativeSizeDownloaded();
	native void nativeDispose();	
	native void nativeFinalize();
	
	BeatDownloaderNative() {
		super();
		
		// Fails fast when the shared library did not load, so no native method is called unbound.
		if (BeatPlayerActivityNative._bLibraryFailed) {
			throw new BeatCreateFailedException(BeatPlayerActivityNative._errorMsgLoadFailed);
		}
		
		// create native object
		long handle = nativeCreate();
		// Creation counts as successful only when nativeCreate returns nonzero and nativeHandle
		// holds that same value, which no Java code here assigns.
		if (handle != nativeHandle || handle == 0) {
			throw new BeatCreateFailedException("native BeatDownloader is not created.");
		}
	}
	
	void setUDID(String udid) {
		if (udid == null) throw new NullPointerException("UDID is null");
		if (udid.isEmpty()) throw new IllegalArgumentException("UDID is empty");
		nativeUDID = udid;
	}
	
	void setSID(String sid) {
		if (sid == null) throw new NullPointerException("SID is null");
		if (sid.isEmpty()) throw new IllegalArgumentException("SID is empty");
		nativeSID = sid;
	}
	
	void setUID(String uid) {
		if (uid == null) throw new NullPointerException("UID is null");
		if (uid.isEmpty()) throw new IllegalArgumentException("UID is empty");
		nativeUID = uid;
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs when the object is garbage collected, whether or not release() was called.
		nativeFinalize();
		
		super.finalize();
	}
	
	void release() {
		if (nativeHandle != 0) {
			nativeDispose();
		}
	}

	abstract void onDownloaderCallback(int cmd, int state);
	abstract  void onDownloaderProgress(long downloaded);

	/**
	 * Forward to the abstract hooks that BeatDownloader implements.
	 */
	void downloaderCallback(int cmd, int state) {	
		onDownloaderCallback(cmd, state);
	}
	
	void downloaderProgress(long downloaded) {
		onDownloaderProgress(downloaded);
	}
}
