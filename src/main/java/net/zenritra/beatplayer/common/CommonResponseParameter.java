/*
 * Copies type, errorMsg, retCode and resultCode from a server JSON reply as strings, copying each
 * only when present. It then judges success from resultCode alone.
 */
package net.zenritra.beatplayer.common;

import com.selvevel.lib.log.KLog;

import org.json.JSONObject;

public class CommonResponseParameter extends JSONParsableObject {
    public CommonResponseParameter(JSONObject obj) {
        try {
            keys.add("type");
            keys.add("errorMsg");
            keys.add("retCode");
            keys.add("resultCode");
            // Keys that are absent stay out of param, which is what lets success() tell "missing"
            // from "present".
            if (obj.has("type")) {
                param.put("type", obj.getString("type"));
            }
            if (obj.has("errorMsg")) {
                param.put("errorMsg", obj.getString("errorMsg"));
            }
            if (obj.has("retCode")) {
                param.put("retCode", obj.getString("retCode"));
            }
            if (obj.has("resultCode")) {
                param.put("resultCode", obj.getString("resultCode"));
            }
        } catch (Exception e) {
            KLog.e(e);
        }
    }

    public String getErrorMessage() {
        return getString("errorMsg");
    }

    /**
     * A missing resultCode counts as success. "101" is success, and any other value, such as
     * "200", is failure. An exception while reading it also yields false.
     */
    public boolean success() {
        try {
            if (param.has("resultCode")) {
                String val = param.getString("resultCode");
                if (val != null) {
                    return val.equals("101");
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            KLog.e(e);
        }
        return false;
    }
}
