/*
 * Extends BeatItem with public, directly writable fields that describe the opened media and its
 * last error, plus an optional MediaTimeTracker.
 */
package net.zenritra.beatplayer;

public class BeatPlayItem extends BeatItem {
    public interface MediaTimeTracker {
        void calculate();

        void calculate(double currentTime);

        double getFinalMediaTime();

        double getTotalPlayedRealDuration();

        double getTotalPlayedMediaDuration();

        String getPlayEventLog();
    }

    /**
     * FIELDS
     */
    public MediaTimeTracker mediaTimeTracker = null;
    /**
     * NaN marks duration and current time as not yet known; test with Double.isNaN, since NaN
     * never equals itself.
     */
    public double duration = Double.NaN;
    public double currentMediaTime = Double.NaN;
    public int videoWidth = 0;
    public int videoHeight = 0;
    public boolean streaming = false;
    public boolean hasAudio = false;
    public boolean hasVideo = false;
    public boolean hasSubtitle = false;
    public int error = NOERROR;
    public String errorMsg = "";

    /**
     * CONSTRUCTOR
     */
    public BeatPlayItem() {
        initialize();
    }

    /**
     * METHODS
     */
    public void initialize() {
    }
}
