/*
 * Stand-in for the third-party beauty renderer that the app brings. It applies no beauty: it logs
 * the levels and settings it is given, and each drawn frame is a blank YUV 4:2:0 frame.
 */
package com.paraken.zhibosdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class ParakenZhiBoSDKRenderer {
    private static final String TAG = "ParakenZhiBoSDKRenderer";

    private byte[] yuvData = null;

    public void initialize(Context context, int glVersion, int mode) {
        Log.i(TAG, "initialize glVersion=" + glVersion + " mode=" + mode);
    }

    public void setCameraFaceFront(boolean front) {
        Log.i(TAG, "setCameraFaceFront " + front);
    }

    public void setDrawRotate180(boolean rotate) {
        Log.i(TAG, "setDrawRotate180 " + rotate);
    }

    public void updateSurfaceSize(Context context, int width, int height) {
        Log.i(TAG, "updateSurfaceSize " + width + "x" + height);
    }

    public void setBeautyLevel(float level) {
        Log.i(TAG, "setBeautyLevel " + level);
    }

    public void setWhiten(float level) {
        Log.i(TAG, "setWhiten " + level);
    }

    public void setRedden(float level) {
        Log.i(TAG, "setRedden " + level);
    }

    /** Makes a black frame: luma 0, then chroma at its midpoint. */
    public void drawFrame(int texture, int width, int height) {
        yuvData = new byte[width * height * 3 / 2];
        Arrays.fill(yuvData, width * height, yuvData.length, (byte) 128);
    }

    public byte[] getYUVData() {
        return yuvData;
    }

    public void release() {
        yuvData = null;
        Log.i(TAG, "release");
    }
}
