/*
 * Builds the siteInfo request that asks the CDN for a site's information. It holds the site id and
 * LMS domain in the parameter store and registers the other request names in keys. The constructor
 * writes through param.put, while the setters replace the same two values through putString.
 */
package net.zenritra.beatplayer.site.model;

import com.selvevel.lib.log.KLog;

import java.util.Collections;

import net.zenritra.beatplayer.common.CommonRequestParameter;

public class SiteRequestParameter extends CommonRequestParameter {
    public SiteRequestParameter(String siteId, String domain) {
        super();
        try {
            String [] paramKeys = new String[]{
                "type", "siteId", "lmsDomain", "appVersion", "osVersion", "osType", "extraId", "deviceId"
            };
            Collections.addAll(keys, paramKeys);

            param.put("type", "siteInfo");
            param.put("siteId", siteId);
            param.put("lmsDomain", domain);
        } catch(Exception e) {
            KLog.e(e);
        }
    }

    public String getSiteId() {
        return getString("siteId");
    }

    public void setSiteId(String value) {
        putString("siteId", value);
    }

    public String getLMSDomain() {
        return getString("lmsDomain");
    }

    public void setLMSDomain(String value) {
        putString("lmsDomain", value);
    }
}
