/*
 * Turns a method name into an encryption type and converts payload text either through the AES
 * pass-through in BeatCrypt or through Base64. Overloads that take a method string convert it with
 * getEncryptionType. Overloads without a key use ENCRYPTION_KEY. decryptDataWithKey(byte[]) reads
 * both the method and the key from the site selected in SiteManager. Every type other than AES,
 * including NONE, is handled as plain Base64.
 */
package net.zenritra.beatplayer.common.cryptor;

import com.loopj.android.http.Base64;

import java.io.UnsupportedEncodingException;

import net.zenritra.beatplayer.common.AnswersEvents;
import net.zenritra.beatplayer.site.SiteManager;

public class STCryptor {
    public enum EncryptionType {
        NONE, AES, BASE64
    }


    private static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    public static EncryptionType getEncryptionType(String encryptionMethod) {
        // The match ignores case: "AES" or "aes" gives AES, "Base64" gives BASE64, and any other
        // text gives NONE. A null method throws NullPointerException at toLowerCase.
        return encryptionMethod.toLowerCase().equals("aes") ? EncryptionType.AES : encryptionMethod.toLowerCase().equals("base64") ? EncryptionType.BASE64 : EncryptionType.NONE;
    }

    public static String encryptData(String data, EncryptionType type) {
        return STCryptor.encryptDataWithKey(data, type, ENCRYPTION_KEY);
    }

    public static String encryptDataWithKey(String data, String method, String key) {
        return encryptDataWithKey(data, getEncryptionType(method), key);
    }

    public static String encryptDataWithKey(String data, EncryptionType type, String key) {

        String result = null;
        byte[] jsonString;

        // Only logs an event when data or key is null; the method does not return here.
        if(data==null||key==null) {
            AnswersEvents.logWithSiteId("Null EncKey");
        }

        jsonString = data.getBytes();

        // Only AES uses the key; NONE and BASE64 both Base64-encode the bytes of data in the
        // platform default charset.
        if (type == EncryptionType.AES) {
            result = BeatCrypt.encrypt(data, key);
        } else {
            result = Base64.encodeToString(jsonString, Base64.DEFAULT);
        }
        return result;

    }



    public static String decryptData(byte[] data, String method) {
        return decryptData(data, getEncryptionType(method));
    }

    public static String decryptData(byte[] data, EncryptionType type) {
        return decryptDataWithKey(data, type, ENCRYPTION_KEY);
    }

    /**
     * Method and key come from the selected site, so a site must be selected before this is
     * called.
     */
    public static String decryptDataWithKey(byte[] data) {
        String method = SiteManager.getInstance().getSelectedSite().getEncryptMethod();
        String key = SiteManager.getInstance().getSelectedSite().getEncryptKey();
        STCryptor.EncryptionType type = STCryptor.getEncryptionType(method);
        return STCryptor.decryptDataWithKey(data, type, key);
    }

    public static String decryptDataWithKey(byte[] data, String method, String key) {
        return decryptDataWithKey(data, getEncryptionType(method), key);
    }

    public static String decryptDataWithKey(byte[] data, EncryptionType type, String key) {
        String returnString = null;

        // AES input is the raw bytes read as a String in the default charset, while other types
        // are Base64-decoded and read as UTF-8. On UnsupportedEncodingException the trace is
        // printed and null is returned.
        if (type == EncryptionType.AES) {
            returnString = BeatCrypt.decrypt(new String(data), key);
        } else {
            try {
                byte[] decryptedData = Base64.decode(data, Base64.DEFAULT);
                returnString = new String(decryptedData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return returnString;
    }
}
