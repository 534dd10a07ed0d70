/*
 * Asynchronous HTTP client that is set at construction to send Constants.USER_AGENT as its user
 * agent.
 */
package net.zenritra.beatplayer.common.httpclient;

import com.loopj.android.http.AsyncHttpClient;

import net.zenritra.beatplayer.common.Constants;

public final class BeatAsyncHttpClient extends AsyncHttpClient {
    public BeatAsyncHttpClient() {
        super();
        setUserAgent(Constants.USER_AGENT);
    }
}
