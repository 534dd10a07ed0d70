/*
 * Holds one account's user id, password, site id and login URL as string entries of the inherited
 * parameter store. It is built either from four strings or from a database row whose first column
 * is an encrypted JSON blob; that blob goes through STCryptor.decryptData, and init copies its
 * fields one by one. Each getter has its own default when a key is absent, and valid checks the
 * three fields that must be filled in.
 */
package net.zenritra.beatplayer.member.model;

import android.database.Cursor;

import com.selvevel.lib.log.KLog;

import net.zenritra.beatplayer.common.JSONParsableObject;
import net.zenritra.beatplayer.common.cryptor.STCryptor;

import org.json.JSONObject;

public class Account extends JSONParsableObject {

    /**
     * Each of the four names is added to keys even when obj lacks it. Only names present in obj
     * get a value in param, so absent ones stay unset rather than empty.
     */
    private void init(JSONObject obj) {
        try {
            String[] list = new String[]{"userId", "userPass", "siteId", "loginUrl"};
            for(String key : list) {
                this.keys.add(key);
                if(obj.has(key)) {
                    this.param.put(key, obj.getString(key));
                }
            }
        }
        catch (Exception e) {
            KLog.e(e);
        }
    }

    public Account(String userId, String password, String siteId, String loginUrl) {
        this.putString("userId", userId);
        this.putString("userPass", password);
        this.putString("siteId", siteId);
        this.putString("loginUrl", loginUrl);
    }

    /**
     * Reads column 0 as the encrypted blob. Any failure while decrypting or parsing is logged and
     * leaves the fields unset.
     */
    public Account(Cursor c) {
        try {
            byte[] encryptedStringBytes = c.getBlob(0);
            String str = STCryptor.decryptData(encryptedStringBytes, "AES");
            JSONObject obj = new JSONObject(str);
            init(obj);
        }
        catch (Exception e) {
            KLog.e(e);
        }
    }

    /**
     * Requires a non-empty site id, user id and password; the login URL is not checked. An
     * exception while reading any of them is logged and counts as invalid.
     */
    public boolean valid() {
        try {
            String siteId = this.param.getString("siteId");
            String userId = this.param.getString("userId");
            String password = this.param.getString("userPass");
            if (siteId == null || siteId.isEmpty()) {
                return false;
            }
            if (userId == null || userId.isEmpty()) {
                return false;
            }
            if (password == null || password.isEmpty()) {
                return false;
            }
            return true;
        }
        catch (Exception e){
            KLog.e(e);
        }
        return false;
    }

    /**
     * Returns null when siteId is absent. By contrast, getUserId returns an empty string and
     * getUserIdOrSampleId returns "sample", so callers must handle each default separately.
     */
    public String getSiteId() {
        String siteId = null;
        try {
            if(this.param.has("siteId")) {
                siteId = this.getString("siteId");
            }
        }
        catch (Exception e) {
            KLog.e(e);
        }
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.putString("siteId", siteId);
    }

    public String getUserId() {
        String userId = "";
        try {
            if(this.param.has("userId")) {
                userId = this.getString("userId");
            }
        }
        catch (Exception e) {
            KLog.e(e);
        }
        return userId;
    }

    /**
     * Same lookup as getUserId, but falls back to the literal "sample" when userId is absent. A
     * userId that is present but empty is returned as is.
     */
    public String getUserIdOrSampleId() {
        String userId = "sample";  // Sample ID
        try {
            if(this.param.has("userId")) {
                userId = this.getString("userId");
            }
        }
        catch (Exception e) {
            KLog.e(e);
        }
        return userId;
    }

    public void setUserId(String userId) {
        this.putString("userId", userId);
    }

    public String getUserPassword() {
        String userPassword = null;
        try {
            if(this.param.has("userPass")) {
                userPassword = this.getString("userPass");
            }
        }
        catch (Exception e) {
            KLog.e(e);
        }
        return userPassword;
    }

    public void setUserPassword(String password) {
        this.putString("userPass", password);
    }

    public String getLoginUrl() {
        String loginUrl = null;
        try {
            if(this.param.has("loginUrl")) {
                loginUrl = this.getString("loginUrl");
            }
        }
        catch (Exception e) {
            KLog.e(e);
        }
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.putString("loginUrl", loginUrl);
    }
}
