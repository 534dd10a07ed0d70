/*
 * Wraps the server's decrypted reply to a download report, adding "checkId" to the base fields; if
 * that key is missing, the error is logged and the object is still built.
 */
package net.zenritra.beatplayer.download.model;

import com.selvevel.lib.log.KLog;

import net.zenritra.beatplayer.common.CommonResponseParameter;

import org.json.JSONObject;

public class DownloadResponseParameter extends CommonResponseParameter {
    public DownloadResponseParameter(JSONObject jsonObject) {
        super(jsonObject);

        try {
            keys.add("checkId");
            param.put("checkId", jsonObject.getString("checkId"));
        } catch (Exception e) {
            KLog.e(e);
        }
    }
}
