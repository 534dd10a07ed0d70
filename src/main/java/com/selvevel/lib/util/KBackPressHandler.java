/*
 * Turns back presses into a press-twice-to-exit gesture: a press outside the interval since the
 * last suppressed press shows the message toast and calls onSuppress, and a press inside it calls
 * onBack and cancels that toast.
 */
package com.selvevel.lib.util;

import android.app.Activity;
import android.widget.Toast;

public class KBackPressHandler {
    private long backKeyPressedTime = 0;
    private int mInterval = 2000;
    private Toast toast;
    private Activity activity;
    private String mMessage;

    public KBackPressHandler(Activity context, String msg, int interval) {
        activity = context;
        mMessage = msg;
        mInterval = interval;
    }

    public void onBackPressed(KBackPressCallback callback) {
        // backKeyPressedTime starts at 0, so the first press is suppressed; with an interval of
        // 2000, a press 1500 ms after it goes back.
        if (System.currentTimeMillis() > backKeyPressedTime + mInterval) {
            backKeyPressedTime = System.currentTimeMillis();
            showGuide();
            callback.onSuppress();
        } else if (System.currentTimeMillis() <= backKeyPressedTime + mInterval) {
            callback.onBack();
            if(toast != null) {
                toast.cancel();
            }
        }
    }

    public void showGuide() {
        toast = Toast.makeText(activity, mMessage, Toast.LENGTH_SHORT);
        toast.show();
    }

    public interface KBackPressCallback {
        void onBack();
        void onSuppress();
    }
}
