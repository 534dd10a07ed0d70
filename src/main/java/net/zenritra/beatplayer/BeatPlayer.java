/*
 * Contract for a media player driven by a BeatPlayItem: open it, then play, pause, stop and close,
 * with controls for rate, seeking, volume, mute and screen fitting. Implementations report
 * lifecycle changes, subtitle text and time updates through the single Listener set by
 * setListener.
 */
package net.zenritra.beatplayer;

public interface BeatPlayer {
    /**
     * One callback per player event; each receives the player and an item, so a single listener
     * can serve several players.
     */
    public interface Listener {
        public void opened(BeatPlayer player, BeatPlayItem playItem);
        public void loaded(BeatPlayer player, BeatPlayItem playItem);
        public void playing(BeatPlayer player, BeatPlayItem playItem);
        public void paused(BeatPlayer player, BeatPlayItem playItem);
        public void stopped(BeatPlayer player, BeatPlayItem playItem);
        public void closed(BeatPlayer player, BeatPlayItem playItem);
        public void error(BeatPlayer player, BeatPlayItem playItem);
        public void ended(BeatPlayer player, BeatPlayItem playItem);
        public void seekDone(BeatPlayer player, BeatPlayItem playItem);
        public void subtitle(BeatPlayer player, BeatPlayItem playItem, String text);
        public void playRateChanged(BeatPlayer player, BeatPlayItem playItem);
        public void currentTimeChanged(BeatPlayer player, BeatPlayItem playItem, double currentTime);
    }

    public void setListener(Listener listener);
    public void open(BeatPlayItem playItem);
    public void play();
    public void pause();
    public void stop();
    public void close();

    public void setPlayRate(double rate);
    public double playRate();

    public void setCurrentTime(double time);
    public void setCurrentTime(double time, boolean accurate);

    public void setVolume(float volume);
    public float volume();

    public void setMuted(boolean isMuted);
    public boolean isMuted();

    public void setFitToScreen(boolean isFitToScreen);
    public boolean isFitToScreen();

    public void lowerVolume();
    public void restoreVolume();
}
