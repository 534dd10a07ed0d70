/*
 * Unchecked exception thrown when the native library failed to load or the native downloader
 * object could not be created.
 */
package net.zenritra.beatplayer;

public class BeatCreateFailedException extends RuntimeException {
	private static final long serialVersionUID = 6687720590488396328L;

	public BeatCreateFailedException() {
        super();
    }

    public BeatCreateFailedException(String detailMessage) {
		super(detailMessage);
	}    
}
