/*
 * Blocking HTTP client that is set at construction to send Constants.USER_AGENT as its user agent.
 */
package net.zenritra.beatplayer.common.httpclient;

import com.loopj.android.http.SyncHttpClient;

import net.zenritra.beatplayer.common.Constants;

public final class BeatSyncHttpClient extends SyncHttpClient {
    public BeatSyncHttpClient() {
        super();
        setUserAgent(Constants.USER_AGENT);
    }
}
