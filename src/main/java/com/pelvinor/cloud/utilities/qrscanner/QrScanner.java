/*
 * Runs the camera only while two things hold: the caller wants scanning, set by resumeScanning and
 * pauseScanning, and the preview surface exists, tracked by the surface callbacks. startPreview is
 * tried whenever either becomes true, so the two may happen in either order. Frames are requested
 * one at a time through a one-shot callback. Each frame is decoded on a background pool, and the
 * outcome is handled on the UI thread, which either reports the text or asks for the next frame.
 */
package com.pelvinor.cloud.utilities.qrscanner;

import android.app.Activity;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelvinor.cloud.utilities.qrscanner.camera.CameraOpener;
import com.pelvinor.cloud.utilities.qrscanner.camera.OpenedCamera;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera preview inside a container view and decodes QR codes from its frames,
 * one frame at a time, reporting the first text found to the listener.
 */
public class QrScanner implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface QrScannerListener {
        void onCodeScanned(String result);
    }

    private final Activity activity;
    private final QrScannerListener listener;
    private final SurfaceView surfaceView;
    private OpenedCamera openedCamera;
    private boolean hasSurface = false;
    private boolean scanning = false;

    public QrScanner(View container, Activity activity, QrScannerListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.surfaceView = new SurfaceView(activity);
        // Only a ViewGroup container gets the surface. Otherwise the view is never attached, no
        // surface is created and the preview never starts.
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).addView(surfaceView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Does nothing while a camera is already open. So after a code is reported, the caller must
     * pause and then resume to scan again.
     */
    public void resumeScanning() {
        scanning = true;
        startPreview();
    }

    public void pauseScanning() {
        scanning = false;
        closeCamera();
    }

    /**
     * Closes the camera and detaches the surface view, so this instance no longer reacts to
     * surface events.
     */
    public void release() {
        pauseScanning();
        surfaceView.getHolder().removeCallback(this);
        if (surfaceView.getParent() instanceof ViewGroup) {
            ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
        }
    }

    /**
     * Camera and focus keys are consumed.
     */
    public boolean handleKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        closeCamera();
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // A frame can still arrive after pausing or closing; it is dropped here.
        if (!scanning || openedCamera == null || data == null) {
            return;
        }
        // The preview size is read before handing off, so the background task needs only the frame
        // bytes and this size.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, size.width, size.height);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Scanning may have been paused while the frame was decoding. A late
                        // result is then thrown away instead of being reported or used to request
                        // another frame.
                        if (!scanning || openedCamera == null) {
                            return;
                        }
                        if (text != null) {
                            listener.onCodeScanned(text);
                        } else {
                            // When no code is found, one more frame is requested. After a result
                            // no frame is requested, so scanning stops until the camera is
                            // reopened.
                            openedCamera.getCamera().setOneShotPreviewCallback(QrScanner.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Treats the whole frame as the luminance plane, with no crop or mirroring. Any reader
     * failure, or a size the source rejects, gives null.
     */
    private static String decode(byte[] data, int width, int height) {
        try {
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        }
    }

    private void startPreview() {
        // Both flags must be set and no camera may be open yet, so repeated calls open the camera
        // only once.
        if (!scanning || !hasSurface || openedCamera != null) {
            return;
        }
        try {
            // A RuntimeException and a null return are handled the same way: the camera stays
            // closed.
            openedCamera = CameraOpener.open(-1);
        } catch (RuntimeException e) {
            openedCamera = null;
        }
        if (openedCamera == null) {
            return;
        }
        Camera camera = openedCamera.getCamera();
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus is set only when the camera offers it; otherwise its
            // default focus mode is kept.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            // Requests the first frame. Later frames are requested only after a failed decode.
            camera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            // Any failure while configuring releases the camera, so a later startPreview can try
            // again.
            closeCamera();
        }
    }

    private int displayOrientation() {
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        // Subtracts the display rotation from the camera orientation; adding 360 keeps the result
        // non-negative. For example, orientation 90 at ROTATION_270 gives (90 - 270 + 360) % 360 =
        // 180.
        return (openedCamera.getOrientation() - degrees + 360) % 360;
    }

    private void closeCamera() {
        if (openedCamera != null) {
            Camera camera = openedCamera.getCamera();
            // The one-shot request is cleared before stopping. Setting openedCamera to null
            // afterwards also makes any decode result still pending be dropped.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            openedCamera = null;
        }
    }
}
