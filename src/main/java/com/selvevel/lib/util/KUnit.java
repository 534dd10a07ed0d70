/*
 * Static pixel converters that read the resources of KApp.getAppContext() and pass their display
 * metrics, with a unit constant chosen per method, to TypedValue.applyDimension.
 */
package com.selvevel.lib.util;

import android.util.TypedValue;

import com.selvevel.lib.KApp;

/**
 * Each method converts a value in the named unit to pixels using the display metrics current at
 * call time.
 */
public class KUnit {
    /**
     * Scales by density, so 16 dp at density 2.0 gives 32.0; the float result is not rounded.
     */
    public static float DPToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, KApp.getAppContext().getResources().getDisplayMetrics());
    }

    public static float SPToPixel(float sp) {
        // Uses the scaled density, which also follows the user's font size setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, KApp.getAppContext().getResources().getDisplayMetrics());
    }

    public static float PTToPixel(float pt) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt, KApp.getAppContext().getResources().getDisplayMetrics());
    }

    public static float InchToPixel(float inch) {
        // Multiplies by xdpi, so 0.5 inch at 320 xdpi gives 160 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, inch, KApp.getAppContext().getResources().getDisplayMetrics());
    }

    public static float MMToPixel(float mm) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, KApp.getAppContext().getResources().getDisplayMetrics());
    }
}
