/*
 * Base for singleton managers. It holds the application context taken from KApp at construction,
 * along with site, URL-parsing and selected-info state that subclasses use. Error and warning
 * texts are broadcast through BeatBroadcastManager only when a context exists.
 */
package net.zenritra.beatplayer.common;

import android.content.Context;

import com.selvevel.lib.KApp;

public class CommonManager {
    public Context mContext;
    protected String mSiteId;
    protected String mLastUrlParsingId;
    protected JSONParsableObject mSelectedInfo;

    public CommonManager() {
        // Captured once. If KApp has no context yet, this stays null, and showError and
        // showWarning do nothing for the manager's lifetime.
        mContext = KApp.getAppContext();
    }

    public void setLastUrlParsingId(String id) {
        mLastUrlParsingId = id;
    }

    public void setSelectedInfo(JSONParsableObject object) {
        mSelectedInfo = object;
    }

    protected void showError(String msg) {
        if (mContext != null) {
            BeatBroadcastManager.sendErrorBroadcast(mContext, msg);
        }
    }

    protected void showWarning(String msg) {
        if (mContext != null) {
            BeatBroadcastManager.sendWarningBroadcast(mContext, msg);
        }
    }

    public interface SimpleManagerCallback {
        void onSuccess();
        void onFail();
    }
}
