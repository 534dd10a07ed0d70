/*
 * Builds the request parameters for a login or logout call. The constructor registers eleven key
 * names and fills type, siteId, userId and userPass, and the two factories then set login to the
 * string "true" or "false". The constructor is private, so the factories are the only way to
 * create one.
 */
package net.zenritra.beatplayer.member.model;

import com.selvevel.lib.log.KLog;

import java.util.Collections;

import net.zenritra.beatplayer.common.CommonRequestParameter;
import net.zenritra.beatplayer.site.SiteManager;

public class LoginRequestParameter extends CommonRequestParameter {

    private LoginRequestParameter(String userId, String password)
    {
        super();
        try {
            String[] list = new String[] {"type", "userId", "userPass", "siteId", "appVersion", "osVersion", "osType", "deviceId", "deviceDesc", "extraId", "login"};
            Collections.addAll(this.keys, list);
            this.param.put("type", "login");
            // siteId comes from the currently selected site. If reading it throws, the exception
            // is logged, and userId and userPass stay unset too because they are put after it.
            this.param.put("siteId", SiteManager.getInstance().getSelectedSite().getSiteId());
            this.param.put("userId", userId);
            this.param.put("userPass", password);
        }
        catch (Exception e) {
            KLog.e(e);
        }
    }

    public static LoginRequestParameter loginParameter(String userId, String password) {
        LoginRequestParameter param = new LoginRequestParameter(userId, password);
        param.putString("login", "true");
        return param;
    }

    public static LoginRequestParameter logoutParameter(String userId, String password) {
        LoginRequestParameter param = new LoginRequestParameter(userId, password);
        param.putString("login", "false");
        return param;
    }
}
