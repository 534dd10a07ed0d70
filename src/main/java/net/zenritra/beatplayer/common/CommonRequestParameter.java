/*
 * Fills the device, app and OS fields shared by every request parameter, plus extraId taken from
 * URLParser's last query.
 */
package net.zenritra.beatplayer.common;

import com.selvevel.lib.KApp;
import com.selvevel.lib.log.KLog;

public class CommonRequestParameter extends JSONParsableObject {
    protected CommonRequestParameter() {
        super();
        try {
            param.put("deviceId", SystemInfo.getDeviceId(KApp.getAppContext()));
            param.put("appVersion", SystemInfo.getAppVersion());
            param.put("osVersion", SystemInfo.getOsVersion());
            param.put("osType", SystemInfo.getOsType());
            param.put("deviceDesc", SystemInfo.getDeviceDesc());
            String extraId = URLParser.getInstance().lastQueryExtraId;
            // A null or blank value falls back to "0"; for example, "  " trims to length 0 and
            // becomes "0".
            if (extraId == null || extraId.trim().length() == 0) {
                extraId = "0";
            }
            param.put("extraId", extraId);
        } catch (Exception e) {
            // An exception here skips the puts that follow, so only the fields set before it
            // remain.
            KLog.e(e);
        }
    }
}
