/*
 * Drives CameraRender through start, frames and stop, and checks what it passes on. Frames are
 * logged by the shadowed api.inputVideoFrame under AlviVanEngine, and renderer calls under
 * ParakenZhiBoSDKRenderer. Rendering runs on its own thread, so every test ends with stop, which
 * also fails the test if stopRender hangs.
 */
package com.alvivan.voiceengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CameraRenderTest {
    private static List<String> messages(String tag, String prefix) {
        // An empty prefix keeps every message of the tag.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * These settings come back in the logs: 640x480 as the frame and surface size, 270 as the
     * rotation, and false as setCameraFaceFront false with mirror=0.
     */
    private static CameraRender backCamera640x480() {
        CameraRender render = new CameraRender(RuntimeEnvironment.getApplication());
        render.setOutputSize(640, 480);
        render.setOrientation(270);
        render.setFps(15);
        render.setFirstCamera(false);
        return render;
    }

    /** A render thread that died would leave stopRender waiting: fail instead of hanging. */
    private static void stop(CameraRender render) throws InterruptedException {
        Thread stopper = new Thread(render::stopRender);
        // A stopper left stuck as a daemon does not keep the test JVM from exiting.
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(10000);
        assertFalse("render thread did not end", stopper.isAlive());
    }

    @Test
    public void outputFramesReachTheEngineOnlyWhileRendering() throws InterruptedException {
        CameraRender render = backCamera640x480();
        SurfaceTexture st = render.getSurfaceTexture();
        // Sent before startRender, so it must not count.
        render.frameAvailable(st, true);
        render.startRender();
        render.frameAvailable(st, false);
        render.frameAvailable(st, true);
        render.onResume();
        render.frameAvailable(st, true);
        stop(render);
        // Sent after stopRender, so it must not count either; only two of the frames between start
        // and stop are expected.
        render.frameAvailable(st, true);

        // 460800 is 640*480*3/2, the size of a YUV 4:2:0 buffer for a 640x480 frame.
        assertEquals(Collections.nCopies(2, "frame len=460800 size=640x480 format=3 rotation=270 mirror=0"),
                messages("AlviVanEngine", ""));
        // initialize and release each appear once, so later frames and onResume must not set up
        // the renderer again.
        assertEquals(List.of("initialize glVersion=2 mode=1", "setCameraFaceFront false",
                        "setDrawRotate180 false", "updateSurfaceSize 640x480", "release"),
                messages("ParakenZhiBoSDKRenderer", ""));
    }

    @Test
    public void beautyLevelInRangeReachesTheRendererOnTheNextOutputFrame() throws InterruptedException {
        CameraRender render = backCamera640x480();
        SurfaceTexture st = render.getSurfaceTexture();
        render.startRender();
        render.setBeautyLevel(0.5f);
        render.frameAvailable(st, true);
        // The expected list holds a single beauty, whiten and redden triple, all 0.5, so the
        // out-of-range 1.5 must be dropped.
        render.setBeautyLevel(1.5f);
        render.frameAvailable(st, true);
        stop(render);

        // The "set" prefix skips initialize, updateSurfaceSize and release, so only the settings
        // are compared.
        assertEquals(List.of("setCameraFaceFront false", "setDrawRotate180 false",
                        "setBeautyLevel 0.5", "setWhiten 0.5", "setRedden 0.5"),
                messages("ParakenZhiBoSDKRenderer", "set"));
    }

    @Test
    public void cameraFramesWhileStoppingNeitherThrowNorStopTheRenderThread() throws InterruptedException {
        CameraRender render = backCamera640x480();
        SurfaceTexture st = render.getSurfaceTexture();
        AtomicReference<RuntimeException> thrown = new AtomicReference<>();
        // Posts camera frames without pause from another thread so that some land while
        // startRender and stopRender are running; Thread.interrupted clears the flag and ends the
        // loop.
        Thread camera = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    render.frameAvailable(st, false);
                }
            } catch (RuntimeException e) {
                thrown.set(e);
            }
        });
        camera.start();
        // Up to 200 start and stop cycles raise the chance of hitting the race; the loop quits at
        // the first exception the camera thread records.
        for (int i = 0; i < 200 && thrown.get() == null; i++) {
            render.startRender();
            stop(render);
        }
        camera.interrupt();
        camera.join();
        assertNull(thrown.get());
    }
}
