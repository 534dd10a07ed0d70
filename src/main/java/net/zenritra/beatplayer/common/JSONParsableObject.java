/*
 * Holds request fields in a JSONObject and turns them into HTTP form parameters for the networking
 * library. Getters and setters catch and log every JSON error, so a failed read returns null
 * (strings) or -1 (integers) instead of throwing. The three request builders serialize the whole
 * object and put it under the single form key "p": unchanged, AES-encrypted, or encrypted with the
 * method and key of the site SiteManager has selected. validate() checks the keys listed in the
 * protected key list, which the base constructor leaves empty.
 */
package net.zenritra.beatplayer.common;

import com.loopj.android.http.RequestParams;
import com.selvevel.lib.log.KLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.site.SiteManager;

import org.json.JSONObject;

public class JSONParsableObject {
    /**
     * Public and replaced wholesale by subclasses such as URLParser.reset(), so callers should
     * re-read it rather than keep a reference.
     */
    public JSONObject param;
    /**
     * Names of fields that validate() requires; starts empty, so validate() passes until something
     * adds keys.
     */
    protected List<String> keys;

    public JSONParsableObject() {
        param = new JSONObject();
        keys = new ArrayList<>();
    }

    /**
     * Returns null when the key is missing, so callers must null-check; the failure is only
     * logged.
     */
    public String getString(String key) {
        String s = null;
        try {
            s = param.getString(key);
        } catch (Exception e) {
            KLog.e(e);
        }
        return s;
    }

    public void putString(String key, String value) {
        try {
            param.put(key, value);
        } catch (Exception e) {
            KLog.e(e);
        }
    }

    /**
     * Reads through getString and compares with the literal "true", so a missing key reads as
     * false.
     */
    protected boolean getBoolean(String key) {
        String s = getString(key);
        return (s != null && s.equals("true"));
    }

    /**
     * Returns -1 both for a missing key and for a stored -1, so -1 cannot tell the two apart.
     */
    public int getInteger(String key) {
        int i = -1;
        try {
            i = param.getInt(key);
        } catch (Exception e) {
            KLog.e(e);
        }
        return i;
    }

    protected void putInteger(String key, int i) {
        try {
            param.put(key, i);
        } catch (Exception e) {
            KLog.e(e);
        }
    }

    protected void putDouble(String key, double d) {
        try {
            param.put(key, d);
        } catch (Exception e) {
            KLog.e(e);
        }
    }

    public JSONObject getParameter() {
        return param;
    }

    public RequestParams getPlainParameter() {
        String encryptedParam = STCryptor.encryptData(param.toString(), STCryptor.EncryptionType.NONE);

        RequestParams params = new RequestParams();
        params.put("p", encryptedParam);
        return params;
    }

    public RequestParams getAESEncryptedParameter() {
        String encryptedParam = STCryptor.encryptData(param.toString(), STCryptor.EncryptionType.AES);

        RequestParams params = new RequestParams();
        params.put("p", encryptedParam);
        return params;
    }

    /**
     * Method and key come from the currently selected site, so the output depends on which site is
     * selected when this is called.
     */
    public RequestParams getEncryptedParameter() {
        String encryptMethod = SiteManager.getInstance().getSelectedSite().getEncryptMethod();
        String encryptKey = SiteManager.getInstance().getSelectedSite().getEncryptKey();
        String encryptedParam = STCryptor.encryptDataWithKey(param.toString(), encryptMethod, encryptKey);

        RequestParams params = new RequestParams();
        params.put("p", encryptedParam);
        return params;
    }

    /**
     * Same encryption as getEncryptedParameter but returns the raw string without the "p" wrapper.
     */
    public String getEncryptedParameterString() {
        String encryptMethod = SiteManager.getInstance().getSelectedSite().getEncryptMethod();
        String encryptKey = SiteManager.getInstance().getSelectedSite().getEncryptKey();
        return STCryptor.encryptDataWithKey(param.toString(), encryptMethod, encryptKey);
    }


    @Override
    public String toString() {

        StringBuilder buffer = new StringBuilder("\n");
        final Iterator<String> iterator = param.keys();

        try {
            // Local list shadows the keys field; keys are collected and sorted so output order is
            // stable.
            List<String> keys = new ArrayList<String>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                keys.add(key);
            }
            Collections.sort(keys);
            int lineCount = 1;
            for (String key : keys) {
                // Keys pad to 20 and values to 40 characters; longer text is not cut, so columns
                // can shift.
                String fixedLengthKey = String.format("%-20s", key);
                String fixedLengthValue = String.format("%-40s", param.get(key).toString());

                buffer.append(fixedLengthKey)
                        .append(" : ")
                        .append(fixedLengthValue);
                // Breaks the line after every fourth pair, so 5 keys give one row of four and a
                // second row of one.
                if (lineCount % 4 == 0)
                    buffer.append("\n");
                lineCount++;
            }

        } catch (Exception e) {
            KLog.e(e);
        }
        return buffer.toString();
    }

    public boolean validate() {

        boolean pass = true;
        List<String> failKeys = new ArrayList<>();
        for (String key : keys) {

            // getString throws for a missing key, so both the exception and a null count as a
            // failed key.
            try {
                String value = param.getString(key);
                if (value == null) {
                    pass = false;
                    failKeys.add(key);
                }
            } catch (Exception e) {
                pass = false;
                failKeys.add(key);
            }
        }

        // Every missing key is logged before returning, not just the first.
        if (!pass) {
            for (String key : failKeys) {
                KLog.e("Missing Param: " + key);
            }
        }
        return pass;
    }
}
