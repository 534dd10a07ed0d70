/*
 * String-to-string metadata store behind BeatItem: named properties are fixed keys into one
 * HashMap, reads turn a missing key into an empty string, and the whole map can be serialized as a
 * flat JSON object.
 */
package net.zenritra.beatplayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class BeatItemImpl {
    private HashMap<String, String> metaData = new HashMap<>();

    BeatItemImpl() {
    }

    void setMediaLocation(String mediaLocation) {
        setMetadata("mediaLoc", mediaLocation);
    }

    String mediaLocation() {
        return getMetadata("mediaLoc");
    }

    void setSubtitleLocation(String subtitleLocation) {
        setMetadata("subtitleLoc", subtitleLocation);
    }

    String subtitleLocation() {
        return getMetadata("subtitleLoc");
    }

    void setSID(String SID) {
        setMetadata("SID", SID);
    }

    String SID() {
        return getMetadata("SID");
    }

    void setUID(String UID) {
        setMetadata("UID", UID);
    }

    String UID() {
        return getMetadata("UID");
    }

    String getMetadata(String mdKey) {
        String ret = metaData.get(mdKey);

        // Callers cannot tell an unset key from one set to ""; a stored null value also reads back
        // as "".
        if (ret == null) {
            ret = "";
        }

        return ret;
    }

    /**
     * Set Metadata
     */
    void setMetadata(String mdKey, String mdValue) {
        metaData.put(mdKey, mdValue);
    }

    String toJSONString() {
        JSONObject json = new JSONObject();

        // Key order in the JSON follows HashMap iteration and is unspecified; an entry that fails
        // to put is printed and skipped.
        for (Map.Entry<String, String> e : metaData.entrySet()) {
            try {
                json.put(e.getKey(), e.getValue());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return json.toString();
    }
}
