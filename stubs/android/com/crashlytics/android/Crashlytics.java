// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics kit of the Fabric SDK, not served
// by any registry). It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
