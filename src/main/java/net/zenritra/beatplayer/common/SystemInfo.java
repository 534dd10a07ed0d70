/*
 * Gathers OS version, app version, OS name, device id and a readable device name as plain strings;
 * each getter is static and independent.
 */
package net.zenritra.beatplayer.common;

import android.content.Context;

import net.zenritra.beatplayer.BeatPlayerUtil;

final class SystemInfo {

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        return "3.0.8";
    }

    public static String getOsType() {
        return "Android";
    }

    public static String getDeviceId(Context context) {
        return BeatPlayerUtil.readDeviceId(context);
    }

    public static String getDeviceDesc() {
        String osManufacturer = android.os.Build.MANUFACTURER;
        String osModel = android.os.Build.MODEL;

        // Avoids repeating the maker: maker "Maker" with model "Maker Z1" gives "Maker Z1", while
        // model "Z1" gives "Maker Z1".
        if (osModel.startsWith(osManufacturer)) {
            return osModel;
        } else {
            return osManufacturer + " " + osModel;
        }
    }
}
