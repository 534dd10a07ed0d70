package net.zenritra.beatplayer;

// package private class
class BeatAudioStream extends BeatStream {
    /**
     * Both fields start at 0 and keep that value until something assigns them.
     */
    public int sampleRate = 0;
    public int channels = 0;
}
