/*
 * Exercises CameraCapture against Robolectric's camera: before each test two cameras are
 * registered and a fresh activity and SurfaceView made. A test then sets what a camera offers,
 * starts the capture, fires the view's surface callbacks by hand, and pushes preview frames
 * through the camera's preview callback until the sink records one. The sink keeps a copy of each
 * delivered frame and its length, so assertions read data the capture cannot change afterwards.
 * The chosen preview size is read from the capture's camera field, and each test stops the capture
 * at the end.
 */
package com.norvira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;

/** The camera capture over Robolectric's camera and the ms2 stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CameraCaptureTest {
    private Activity screen;
    private SurfaceView view;
    /**
     * volatile so the polling loop in deliver sees a frame written from whichever thread the
     * capture calls the sink on.
     */
    private volatile byte[] frame;
    private volatile int frameLength;

    private final RenderCallback sink = new RenderCallback() {
        public void onSize(int width, int height, int rate) {
        }

        public void onData(byte[] data, int length, int width, int height) {
            frameLength = length;
            // Cloned so later frames written into the same array cannot change what the test
            // checks; frameLength keeps the valid length, since the array may be longer.
            frame = data.clone();
        }
    };

    @Before
    public void cameras() {
        // The back camera (0) is mounted at 90 degrees, the front one (1) at 270, as on a phone.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        view = new SurfaceView(screen);
    }

    @Test
    public void aRestartedCaptureGetsTheSensorSizeAndWholeFrames() throws Exception {
        // The front camera (1) offers two sizes, the back one (0) only 640x480; the front is
        // expected to open at 320x240.
        offer(1, "320x240,640x480", "yuv420sp,jpeg");
        offer(0, "640x480", "yuv420sp,jpeg");
        CameraCapture capture = new CameraCapture();
        capture.setCallback(sink);

        // true picks the front camera here and false the back one later, as the size assertions
        // show.
        capture.startCapture(1, 100, screen, true, view);
        surfaceCreated();
        assertEquals("320x240", previewSize(capture));
        assertNotNull(deliver(capture, nv21(320, 240, 10)));

        // The screen goes away and comes back: the camera opens again at its own size.
        surfaceDestroyed();
        // Started again after surfaceDestroyed with no stopCapture between, it must reopen at the
        // same size.
        capture.startCapture(1, 100, screen, true, view);
        surfaceCreated();
        assertEquals("reopened front camera", "320x240", previewSize(capture));

        // The back camera only offers 640x480: its frames come out whole at that size.
        capture.startCapture(1, 100, screen, false, view);
        surfaceCreated();
        assertEquals("640x480", previewSize(capture));
        byte[] out = deliver(capture, nv21(640, 480, 200));
        assertNotNull(out);
        // 640 * 480 * 3 / 2 = 460800, a whole frame; every one of the 307200 luma bytes must still
        // be the 200 it was filled with.
        assertEquals(640 * 480 * 3 / 2, frameLength);
        assertTrue("buffer holds the frame", out.length >= frameLength);
        for (int i = 0; i < 640 * 480; i++) {
            assertEquals("luma at " + i, (byte) 200, out[i]);
        }
        capture.stopCapture();
    }

    @Test
    public void aYv12PreviewComesOutAsI420() throws Exception {
        offer(1, "320x240", "yuv420p");
        CameraCapture capture = new CameraCapture();
        capture.setCallback(sink);
        capture.startCapture(1, 100, screen, true, view);
        surfaceCreated();

        // YV12: the luma plane, then V (50), then U (200).
        int luma = 320 * 240, chroma = luma / 4;
        byte[] yv12 = new byte[luma + 2 * chroma];
        Arrays.fill(yv12, 0, luma, (byte) 16);
        Arrays.fill(yv12, luma, luma + chroma, (byte) 50);
        Arrays.fill(yv12, luma + chroma, yv12.length, (byte) 200);
        byte[] out = deliver(capture, yv12);
        assertNotNull(out);
        for (int i = 0; i < chroma; i++) {
            assertEquals("U at " + i, (byte) 200, out[luma + i]);
            assertEquals("V at " + i, (byte) 50, out[luma + chroma + i]);
        }
        capture.stopCapture();
    }

    /** Sets what a camera offers before the capture opens it (Robolectric keeps one parameter set per camera). */
    private static void offer(int id, String sizes, String formats) {
        // The camera is opened and released at once only to store these parameters; the capture
        // reads them when it opens the same id.
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        params.set("preview-size-values", sizes);
        params.set("preview-format-values", formats);
        camera.setParameters(params);
        camera.release();
    }

    private static String previewSize(CameraCapture capture) {
        Camera.Size size = capture.camera.getParameters().getPreviewSize();
        return size.width + "x" + size.height;
    }

    private void surfaceCreated() {
        SurfaceHolder holder = view.getHolder();
        // The callback list is copied so a callback that adds or removes callbacks during the call
        // does not disturb the iteration.
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(holder);
        }
    }

    private void surfaceDestroyed() {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceDestroyed(holder);
        }
    }

    /** The camera's part: the preview frame, offered until the capture's frame rate takes it; returns what it passed on. */
    private byte[] deliver(CameraCapture capture, byte[] preview) throws InterruptedException {
        // Cleared first so only a frame delivered by this call counts; after 3 s without one it
        // returns null.
        frame = null;
        long end = System.currentTimeMillis() + 3000;
        while (frame == null && System.currentTimeMillis() < end) {
            shadowOf(capture.camera).invokePreviewCallback(preview);
            Thread.sleep(5);
        }
        return frame;
    }

    /** An NV21 frame of the sensor's size with the given luma and neutral chroma. */
    private static byte[] nv21(int width, int height, int luma) {
        // 3/2 bytes per pixel: the luma plane, then the interleaved chroma all 128.
        byte[] b = new byte[width * height * 3 / 2];
        Arrays.fill(b, 0, width * height, (byte) luma);
        Arrays.fill(b, width * height, b.length, (byte) 128);
        return b;
    }
}
