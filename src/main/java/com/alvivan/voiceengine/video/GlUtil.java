/*
 * Creates one GL texture ready for sampling; the caller needs an EGL context current on its
 * thread, since every GLES20 call acts on that context.
 */
package com.alvivan.voiceengine.video;

import android.opengl.GLES20;

public class GlUtil {
    /**
     * Generates a texture, binds it to the target with linear filtering and edge clamping, and
     * returns its id.
     */
    public static int generateTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // Binding comes first because glTexParameteri sets up whatever texture is bound to target;
        // the new texture is still bound on return.
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // In ES 2.0 a non-power-of-two texture can only be sampled with clamp-to-edge wrapping and
        // no mipmaps.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }
}
