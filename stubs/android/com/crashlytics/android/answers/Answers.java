// Stand-in for com.crashlytics.android.answers.Answers (Answers of the Fabric SDK, not served by
// any registry). Custom events are written to the log under the tag "Answers"; no network.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers sInstance = new Answers();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
