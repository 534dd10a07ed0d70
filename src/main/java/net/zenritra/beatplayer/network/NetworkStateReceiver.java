/*
 * Reacts to connectivity-change broadcasts by asking NetworkUtil for the current status through
 * the application context. When Wi-Fi or mobile data is reported connected, it starts a
 * DeferredLogTask; a reported failure does nothing.
 */
package net.zenritra.beatplayer.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.selvevel.lib.KApp;

import net.zenritra.beatplayer.common.NetworkUtil;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            NetworkUtil.monitorNetworkStatus(KApp.getAppContext(), new NetworkUtil.NetworkStatusNotifyListener() {
                @Override
                public void wifiConnected() {
                    // executeOnExecutor with the thread pool lets this task run alongside other
                    // AsyncTasks instead of waiting in the default serial queue.
                    new DeferredLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void networkFailed() {
                }

                @Override
                public void mobileNetworkConnected() {
                    new DeferredLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }
}
