/*
 * Reports whether the device is on Wi-Fi or mobile data, using ConnectivityManager's per-type
 * network info. Both methods check Wi-Fi first and mobile second, so when both are up Wi-Fi wins,
 * and other transports are never queried. monitorNetworkStatus checks once and calls one listener
 * method synchronously; it registers nothing for later changes.
 */
package net.zenritra.beatplayer.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public interface NetworkStatusNotifyListener {
        void wifiConnected();

        void mobileNetworkConnected();

        void networkFailed();
    }

    public static boolean hasNetworkConnection(Context context) {
        // Only returned when neither Wi-Fi nor mobile is connected; the connected cases return
        // early.
        boolean hasConnect = false;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (wifiNetwork != null && wifiNetwork.isConnected()) {
                return true;
            } else if (mobileNetwork != null && mobileNetwork.isConnected()) {
                return true;
            }
        }
        return hasConnect;
    }

    public static void monitorNetworkStatus(Context context, NetworkStatusNotifyListener networkStatusNotifyListener) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service the listener gets networkFailed, the same as having no
        // connection.
        if (connManager == null) {
            // A null listener is allowed; the check still runs but nothing is reported.
            if (networkStatusNotifyListener != null) {
                networkStatusNotifyListener.networkFailed();
            }
        } else {
            NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (wifiNetwork != null && wifiNetwork.isConnected()) {
                if (networkStatusNotifyListener != null) {
                    networkStatusNotifyListener.wifiConnected();
                }
            } else if (mobileNetwork != null && mobileNetwork.isConnected()) {
                if (networkStatusNotifyListener != null) {
                    networkStatusNotifyListener.mobileNetworkConnected();
                }
            } else {
                if (networkStatusNotifyListener != null) {
                    networkStatusNotifyListener.networkFailed();
                }
            }
        }
    }
}
