package net.zenritra.beatplayer;

import android.content.Context;
import android.provider.Settings;

import com.selvevel.lib.data.KKeyValueStore;

import java.util.UUID;

public class BeatPlayerUtil {
    private static final String DEVICE_ID_KEY = "device_id";

    /**
     * ANDROID_ID, or where the device has none a random id kept in the key-value store. Never
     * empty; safe on any thread.
     */
    public static synchronized String readDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = KKeyValueStore.getString(DEVICE_ID_KEY);
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString();
                KKeyValueStore.putString(DEVICE_ID_KEY, id);
            }
        }
        return id;
    }
}
