/*
 * Represents a site's settings and theme colors, built either from a site-info JSON response or
 * from a cache row. init copies every key of the JSON into param, not just the listed names, so
 * getters also see fields such as siteName. The cursor constructor decrypts column 1 into that
 * JSON, overrides the colors from columns 2 to 7, and also builds an LMSOption from the same JSON.
 * The JSON constructor leaves option null.
 */
package net.zenritra.beatplayer.site.model;

import android.database.Cursor;

import com.selvevel.lib.log.KLog;

import java.util.Collections;
import java.util.Iterator;

import net.zenritra.beatplayer.common.Constants;
import net.zenritra.beatplayer.common.JSONParsableObject;
import net.zenritra.beatplayer.common.cryptor.STCryptor;

import org.json.JSONObject;

public class Site extends JSONParsableObject {

    /**
     * Set only by the cursor constructor; it stays null for a Site built from JSON, or when the
     * cursor path throws before its last step.
     */
    private LMSOption option;

    public Site(JSONObject jsonObject) {
        init(jsonObject);
    }

    private void init(JSONObject jsonObject) {
        try {

            // Registered names only; the copy loop below is not limited to them.
            String [] paramKeys = new String[]{
                "siteId", "mediaDomain", "playLogUrl", "playLogSave", "overlapType", "encryptMethod",
                "managerUrl", "color_accent", "color_background", "color_tabbg", "color_text", "color_thema",
                "color_disable", "siteKey", "subtitleType", "enableOffline"
            };
            Collections.addAll(keys,paramKeys);

            Iterator<String> i = jsonObject.keys();
            while(i.hasNext()) {
                String key = i.next();

                param.put(key, jsonObject.get(key));
            }

        } catch(Exception e) {
            KLog.e(e);
        }
    }

    public Site(Cursor cursor) {
        try {
            // Column 1 holds encrypted JSON, decrypted with the same local cache type that
            // SiteSyncTask uses to encrypt the response it passes to upsertSite.
            byte [] encryptedSiteInfo = cursor.getBlob(1);
            String siteInfo = STCryptor.decryptData(encryptedSiteInfo, Constants.LOCAL_CACHE_ENCRYPTION_TYPE);

            JSONObject jsonObject = new JSONObject(siteInfo);

            init(jsonObject);

            // The cursor colors are put after init, so they replace any color keys from the JSON;
            // the column order is accent, background, disable, tab bar, text, theme.
            param.put("color_accent", cursor.getString(2));
            param.put("color_background", cursor.getString(3));
            param.put("color_disable", cursor.getString(4));
            param.put("color_tabbg", cursor.getString(5));
            param.put("color_text", cursor.getString(6));
            param.put("color_thema", cursor.getString(7));

            // Built last, so any earlier failure leaves option null.
            option = new LMSOption(jsonObject);
        } catch(Exception e) {
            KLog.e(e);
        }
    }

    public String getSiteId() {
        return getString("siteId");
    }

    public String getSiteName() {
		return getString("siteName");
    }

    public String getAccentColor() {
        return getString("color_accent");
    }

    public String getBackgroundColor() {
        return getString("color_background");
    }

    public String getDisableColor() {
        return getString("color_disable");
    }

    public String getTabBarColor() {
        return getString("color_tabbg");
    }

    public String getTextColor() {
        return getString("color_text");
    }

    public String getThemeColor() {
        return getString("color_thema");
    }

    public String getSiteKey() {
        return getString("siteKey");
    }

    /**
     * Never returns null: it gives the siteKey, or an empty string when that key is missing.
     */
    public String getEncryptKey() {
        String result = "";

        if (getSiteKey() != null) {
            result = getSiteKey();
        }

        return result;
    }

    public String getMediaDomain() {
        return getString("mediaDomain");
    }

    public String getPlayLogUrl() {
        return getString("playLogUrl");
    }

    public String getPlayLogSave() {
        return getString("playLogSave");
    }

    public String getOverlapType() {
        return getString("overlapType");
    }

    /**
     * Uppercase "AES" default, used both to derive the request encryption and to decrypt the
     * manager response in SiteSyncTask.
     */
    public String getEncryptMethod() {
        String result = getString("encryptMethod");

        if (result == null) {
            result = "AES";
        }

        return result;
    }

    public String getManageUrl() {
        return getString("managerUrl");
    }

    public String getSubtitleType() { return getString("subtitleType"); }

    public String getEnableOffline() {
        return getString("enableOffline");
    }

    public boolean offlinePlaybackSupported() {
        // An absent enableOffline means false; otherwise only a case-insensitive "true" enables
        // offline playback, e.g. "True" gives true.
        if (!param.has("enableOffline")) {
            return false;
        }

        return getEnableOffline().toLowerCase().equals("true");
    }

    public LMSOption getOption() {
        return option;
    }

}
