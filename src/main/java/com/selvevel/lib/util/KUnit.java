package com.selvevel.lib.util;

import android.util.TypedValue;

import com.selvevel.lib.KApp;

/**
 * Each method converts a value in the named unit to pixels using the display metrics current at
 * call time. The parameter is called dp everywhere but is in the method's own unit.
 */
public class KUnit {
    public static float DPToPixel(float dp) {
        // Example: DPToPixel(16) on a screen with density 2.0 returns 32.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, KApp.getAppContext().getResources().getDisplayMetrics());
    }

    public static float SPToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dp, KApp.getAppContext().getResources().getDisplayMetrics());
    }

    public static float PTToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, dp, KApp.getAppContext().getResources().getDisplayMetrics());
    }

    public static float InchToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, dp, KApp.getAppContext().getResources().getDisplayMetrics());
    }

    public static float MMToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, dp, KApp.getAppContext().getResources().getDisplayMetrics());
    }
}
