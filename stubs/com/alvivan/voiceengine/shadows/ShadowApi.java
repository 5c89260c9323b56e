/*
 * Stand-in for the native engine behind api.inputVideoFrame: a Robolectric shadow, named in
 * src/test/resources/robolectric.properties, that logs each frame it gets.
 */
package com.alvivan.voiceengine.shadows;

import android.util.Log;

import com.alvivan.voiceengine.api;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(api.class)
public class ShadowApi {
    @Implementation
    protected static void inputVideoFrame(byte[] data, int len, int width, int height, int format,
                                          int rotation, int mirror, long timeStamp) {
        Log.i("AlviVanEngine", String.format("frame len=%d size=%dx%d format=%d rotation=%d mirror=%d",
                len, width, height, format, rotation, mirror));
    }
}
