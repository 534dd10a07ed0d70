/*
 * Calls PlaybackManager's sendDeferredLog on an AsyncTask background thread, so the call stays off
 * the main thread.
 */
package net.zenritra.beatplayer.network;

import android.os.AsyncTask;

import net.zenritra.beatplayer.player.PlaybackManager;

class DeferredLogTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        PlaybackManager.getInstance().sendDeferredLog();
        return null;
    }

}
