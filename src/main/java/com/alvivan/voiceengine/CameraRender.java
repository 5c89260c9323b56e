/*
 * Runs a dedicated render thread with its own Looper that takes camera frames from an external OES
 * SurfaceTexture, draws them through ParakenZhiBoSDKRenderer with beauty filtering, and passes the
 * resulting YUV bytes to inputVideoFrame. Other threads never touch EGL or the renderer directly;
 * they post messages to a RenderHandler, and the handler runs all GL work on the render thread.
 * mReadyFence guards mReady, mRunning and mHandler; run() sets them when the looper starts and
 * clears them when it ends. The expected order is: set the output size and camera options, call
 * getSurfaceTexture, call startRender, call frameAvailable for each frame, optionally call
 * onResume to rebuild the EGL context, and finally call stopRender.
 */
package com.alvivan.voiceengine;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.paraken.zhibosdk.ParakenZhiBoSDKRenderer;
import com.alvivan.voiceengine.video.GlUtil;
import com.alvivan.webrtc.EglBase;

import java.lang.ref.WeakReference;

public class CameraRender implements Runnable {
    private static final String TAG = "";
    private static final boolean VERBOSE = false;

    /**
     * Texture name behind mSurfaceTexture, and the input texture given to drawFrame; it stays -1
     * until getSurfaceTexture runs.
     */
    protected int mSurfaceTextureId = -1;

    private SurfaceTexture mSurfaceTexture = null;

    /**
     * Texture behind the off-screen SurfaceTexture that serves as the EGL window surface;
     * CreateSurface sets it.
     */
    private int mOutTextureId = -1;

    private SurfaceTexture mOutSurfaceTexture = null;

    private EglBase eglBase;

    /**
     * Lock and monitor for the start and stop handshake between callers and run().
     */
    private Object mReadyFence = new Object();
    /**
     * True from the moment run() has created mHandler until the looper exits; messages are posted
     * only while it is true.
     */
    private boolean mReady;
    /**
     * Set by startRender and cleared when the thread ends, so a second startRender cannot start a
     * second thread.
     */
    private boolean mRunning;
    private volatile RenderHandler mHandler;
    private final Context mContext;

    private byte[] mOutData = null;

    private int mOutputWidth;
    private int mOutputHeight;

    /**
     * Rotation in degrees, sent along with every output frame.
     */
    private int orientation = 90;

    private int mFps = 15;
    private boolean isFrontCamera = true;
    /**
     * Level last applied to the renderer; beautyLevelNew holds the requested level, which the next
     * output frame picks up.
     */
    private float beautyLevel = 0.0f;
    private float beautyLevelNew = 0.0f;

    private static final int MSG_START_CAPTURE = 0;
    private static final int MSG_STOP_CAPTURE = 10;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 4;
    private static final int MSG_QUIT = 15;

    private ParakenZhiBoSDKRenderer mParakenZhiBoSDKRenderer = null;

    public CameraRender(Context context) {
        mContext = context;
        if (mParakenZhiBoSDKRenderer == null) {
            mParakenZhiBoSDKRenderer = new ParakenZhiBoSDKRenderer();
        }
    }

    /**
     * Must be set before startRender, because prepareEncoder passes the size to updateSurfaceSize;
     * every output frame also uses it.
     */
    public void setOutputSize(int w, int h) {
        mOutputWidth = w;
        mOutputHeight = h;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setFps(int fps) {
        mFps = fps;
    }

    /**
     * True means the front camera: prepareEncoder reads it, and each frame sends it as 1 or 0.
     */
    public void setFirstCamera(boolean firstCamera) {
        isFrontCamera = firstCamera;
    }

    /**
     * Each call creates a new texture and SurfaceTexture and replaces the fields. onDrawFrame
     * latches and draws from this texture, not from the one passed to frameAvailable.
     */
    public SurfaceTexture getSurfaceTexture() {
        mSurfaceTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mSurfaceTexture = new SurfaceTexture(mSurfaceTextureId);
        return mSurfaceTexture;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startRender() {
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureRender").start();
            // Loops to cover spurious wakeups; an interrupt is ignored and the wait goes on.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                }
            }
            // Sent under the lock, as run() clears mHandler under it when the thread ends.
            // The message carries no context object, so prepareEncoder receives null.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_START_CAPTURE, 0, 0,
                    null));
        }
    }

    /**
     * Returns at once if the thread was never ready; otherwise it blocks until run() clears
     * mReady.
     */
    public void stopRender() {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
            // STOP is queued right before QUIT under the lock, so no frame falls between them and
            // releaseRender runs on the render thread before the looper ends.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_CAPTURE, 0, 0, null));
            mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT, 0, 0, null));
        }

        synchronized (mReadyFence) {
            while (mReady) {
                try {
                    // Waits in slices of up to 500 ms, re-checking mReady each time run()'s notify
                    // or the timeout wakes it.
                    mReadyFence.wait(500);
                } catch (InterruptedException e) { }
            }
        }
    }

    /**
     * Queues a rebuild of the EGL context and output surface; it does nothing if the thread is not
     * running.
     */
    public void onResume() {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, 0, 0, null));
        }
    }

    /**
     * Out-of-range values such as 1.5 or -0.1 are dropped silently; 0 and 1 are accepted.
     */
    public void setBeautyLevel(float level) {
        if (level < 0 || level > 1) {
            return;
        }

        beautyLevelNew = level;
    }

    @Override
    public void run() {
        // The Looper must exist before the Handler is built, because the Handler binds to the
        // current thread's Looper.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new RenderHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        // Blocks, handling messages, until MSG_QUIT stops the loop.
        Looper.loop();

        Log.d(TAG, "Encoder thread exiting");
        synchronized (mReadyFence) {
            // Clearing mRunning allows a later startRender to start a fresh thread.
            mReady = mRunning = false;
            mReadyFence.notify();
            mHandler = null;
        }
    }

    public void frameAvailable(final SurfaceTexture st, boolean isOut) {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }

            // Sent under the lock, as run() clears mHandler under it when the thread ends.
            // isOut is passed as 1 or 0 in arg1; the handler checks arg1 == 1.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE, isOut?1:0, 0, st));
        }
    }

    /**
     * Returns null when an output surface already exists, so callers release and null
     * mOutSurfaceTexture before calling it.
     */
    private SurfaceTexture CreateSurface() {
        if (mOutSurfaceTexture != null) {
            return null;
        }

        mOutTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mOutSurfaceTexture = new SurfaceTexture(mOutTextureId);
        return mOutSurfaceTexture;
    }

    public void onDrawFrame(final SurfaceTexture st, boolean isOut) {
        // Nothing is drawn until getSurfaceTexture has been called, nor while no EGL context
        // exists (a frame can be queued ahead of the start message).
        if (mSurfaceTexture == null || eglBase == null)
            return;

        // Makes the render thread's EGL context current before any GL call.
        eglBase.makeCurrent();

        mSurfaceTexture.updateTexImage();

        // Frames with isOut false only latch the image and draw nothing.
        if (isOut) {
            // A change is applied once. For example, setBeautyLevel(0.5) sets beautyLevelNew to
            // 0.5; the next output frame sees 0.5 != 0.0 and sends 0.5 as the beauty, whiten and
            // redden levels.
            if (beautyLevelNew != beautyLevel) {
                beautyLevel = beautyLevelNew;
                mParakenZhiBoSDKRenderer.setBeautyLevel(beautyLevelNew);
                mParakenZhiBoSDKRenderer.setWhiten(beautyLevelNew);
                mParakenZhiBoSDKRenderer.setRedden(beautyLevelNew);
            }

            mParakenZhiBoSDKRenderer.drawFrame(mSurfaceTextureId, mOutputWidth, mOutputHeight);

            byte[] data = mParakenZhiBoSDKRenderer.getYUVData();

            if (data != null) {
                // Sends the byte count, the output size, the orientation, 1 for the front camera
                // or 0 otherwise, and wall-clock milliseconds.
                api.inputVideoFrame(data, data.length, mOutputWidth,
                        mOutputHeight, 3, orientation, isFrontCamera ? 1 : 0, System.currentTimeMillis());
            }
            return;
        }
    }

    /**
     * The sharedContext argument is only logged; the new EGL context is created with null. It
     * recreates only EGL and the output surface, and does not reinitialize the renderer.
     */
    private void handleUpdateSharedContext(EGLContext sharedContext) {
        Log.d(TAG, "handleUpdatedSharedContext " + sharedContext);

        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        if (mOutSurfaceTexture != null) {
            mOutSurfaceTexture.release();
            mOutSurfaceTexture = null;
        }

        try {
            eglBase = EglBase.create(null);
            eglBase.createSurface(CreateSurface());
            eglBase.makeCurrent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates EGL and the output surface, then initializes the renderer. It picks GL version 3
     * when the device reports reqGlEsVersion >= 0x30000, else 2: for example, 0x20000 gives 2. An
     * exception is printed and skips the remaining setup.
     */
    public void prepareEncoder(EGLContext sharedContext) {
        try {
            eglBase = EglBase.create(null);
            eglBase.createSurface(CreateSurface());
            eglBase.makeCurrent();

            if (mContext != null) {
                ActivityManager am = (ActivityManager) mContext
                        .getSystemService(Context.ACTIVITY_SERVICE);
                ConfigurationInfo info = am.getDeviceConfigurationInfo();
                int gl_version = 3;
                if (info.reqGlEsVersion >= 0x30000) {
                    gl_version = 3;
                } else {
                    gl_version = 2;
                }

                mParakenZhiBoSDKRenderer.initialize(mContext, gl_version, 1);
            }
            else {
                mParakenZhiBoSDKRenderer.initialize(mContext, 2, 1);
            }

            mParakenZhiBoSDKRenderer.setCameraFaceFront(isFrontCamera);
            mParakenZhiBoSDKRenderer.setDrawRotate180(false);
            mParakenZhiBoSDKRenderer.updateSurfaceSize(mContext, mOutputWidth, mOutputHeight);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the render thread for MSG_STOP_CAPTURE; mSurfaceTexture is left untouched.
     */
    private void releaseRender() {
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;

        }

        if (mOutData != null) {
            mOutData = null;
        }

        if (mOutSurfaceTexture != null) {
            mOutSurfaceTexture.release();
            mOutSurfaceTexture = null;
        }

        mParakenZhiBoSDKRenderer.release();
    }

    /**
     * Holds the render only weakly, so a queued message does not keep it alive; once it is
     * collected, messages are logged and dropped.
     */
    public static class RenderHandler extends Handler {
        private WeakReference<CameraRender> mWeakRender;

        public RenderHandler(CameraRender cr) {
            mWeakRender = new WeakReference<CameraRender>(cr);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;
            int arg1 = inputMessage.arg1;

            CameraRender textureRender = mWeakRender.get();
            if (textureRender == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: render is null");
                return;
            }

            switch (what) {
                case MSG_START_CAPTURE:
                    textureRender.prepareEncoder((EGLContext) obj);
                    break;
                case MSG_FRAME_AVAILABLE:
                    textureRender.onDrawFrame((SurfaceTexture) obj, arg1 == 1);
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    textureRender.handleUpdateSharedContext((EGLContext) obj);
                    break;
                case MSG_STOP_CAPTURE:
                    textureRender.releaseRender();
                    break;
                case MSG_QUIT:
                    // Ends Looper.loop(), so run() goes on to clear its state and notify
                    // stopRender.
                    Looper.myLooper().quit();
                    break;
                default:
                    // An unknown message code throws on the render thread.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
}
