package com.evremex.systems.rentcafe.resident.adcp.controls.photoview.gestures;

import android.content.Context;

/**
 * Helper Class to create a suitable {@link GestureDetector}. It always
 * creates a {@link FroyoGestureDetector}.
 */
public final class VersionedGestureDetector {

    /**
     * Always builds a FroyoGestureDetector, whatever the platform version, and attaches the
     * listener before returning it.
     */
    public static GestureDetector newInstance(final Context context, final OnGestureListener listener) {
        GestureDetector detector;
        detector= new FroyoGestureDetector(context);
        detector.setOnGestureListener(listener);
        return detector;
    }
}
