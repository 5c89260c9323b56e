/*
 * Holds the native video-frame entry point and the static receiver name that decides where events
 * go.
 */
package com.alvivan.voiceengine;

/**
 * The Java face of the native engine.
 */
public class api {
    // Name of the Unity game object that receives events when no Java callback is set.
    public static String m_strCallbackName = null;

    /**
     * len counts the bytes in data; in the tests a 640x480 frame arrives with len 460800, which is
     * 640*480*3/2.
     */
    public static native void inputVideoFrame(byte[] data, int len, int width, int height, int format,
                                              int rotation, int mirror, long timeStamp);
}
