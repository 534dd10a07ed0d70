/*
 * Builds the boolOpt request sent to a site's manager URL, filling the parameter store from a
 * Site's fields plus the LMS domain. It encrypts the whole store with the site's own encryption
 * method. The constructor must finish before getEncryptedParameter is called, because the
 * constructor is what sets encryptMethod; if the constructor throws first, the field stays NONE.
 */
package net.zenritra.beatplayer.site.model;

import com.loopj.android.http.RequestParams;
import com.selvevel.lib.log.KLog;

import java.util.Collections;

import net.zenritra.beatplayer.common.CommonRequestParameter;
import net.zenritra.beatplayer.common.cryptor.STCryptor;

public class LMSOptionRequestParameter extends CommonRequestParameter {

    /**
     * Stays NONE unless the constructor reaches its last step, which derives the type from the
     * site's encryptMethod string.
     */
    private STCryptor.EncryptionType encryptMethod = STCryptor.EncryptionType.NONE;

    public LMSOptionRequestParameter(Site site, String lmsDomain) {
        super();
        try {
            String [] paramKeys = new String[]{
                    "type", "siteId", "osVersion", "osType", "lmsDomain", "mediaDomain", "playLogUrl",
                    "playLogSave", "overlapType", "encryptMethod", "managerUrl","subtitleType",
                    "extraId", "enableOffline"
            };

            // The registered names include osVersion, osType and extraId, which this constructor
            // does not fill itself.
            Collections.addAll(keys, paramKeys);

            putString("type", "boolOpt");
            putString("siteId", site.getSiteId());
            putString("lmsDomain", lmsDomain);
            putString("mediaDomain", site.getMediaDomain());

            putString("playLogUrl", site.getPlayLogUrl());
            putString("playLogSave", site.getPlayLogSave());
            putString("overlapType", site.getOverlapType());
            putString("encryptMethod", site.getEncryptMethod());
            putString("managerUrl", site.getManageUrl());
            putString("enableOffline", site.getEnableOffline());
            putString("subtitleType", site.getSubtitleType());

            // beatUrl is sent as an empty string and is not among the registered key names above.
            putString("beatUrl", "");

            // Site.getEncryptMethod yields "AES" when the site has no value, so a site without the
            // field maps its type from that string.
            encryptMethod = STCryptor.getEncryptionType(site.getEncryptMethod());

        } catch (Exception e) {
            KLog.e(e);
        }
    }

    @Override
    public RequestParams getEncryptedParameter() {
        RequestParams result = null;
        try {
            result = new RequestParams();

            // The whole parameter store is serialized to one string, encrypted and sent as the
            // single form field p. Any failure logs and returns null, so callers receive null
            // instead of a partial request.
            String encryptedData = STCryptor.encryptData(param.toString(), encryptMethod);


            result.put("p", encryptedData);
        } catch(Exception e) {
            KLog.e(e);
            result = null;
        }

        return result;
    }

    /**
     * Stores the given object under blackList as is, with no type check.
     */
    public void setBlackListJSON(Object obj) {
        try {
            param.put("blackList", obj);
        } catch(Exception e) {
            KLog.e(e);
        }
    }

    public String getSiteId() {
        return getString("siteId");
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

    public String getEncryptMethod() {
        String result = getString("encryptMethod");

        // Defaults to lowercase "aes" when the value is unset.
        if (result == null) {
            result = "aes";
        }

        return result;
    }

    public String getManageUrl() { return getString("managerUrl"); }

    public String getSubtitleType() { return getString("subtitleType"); }

    public String getEnableOffline() { return getString("enableOffline");}

}
