package com.pelvinor.cloud.utilities.qrscanner.camera;

import android.hardware.Camera;

/**
 * Opens a camera and reports its facing and orientation.
 */
public final class CameraOpener {

    /**
     * Opens the requested camera with {@link android.hardware.Camera#open(int)}, if one exists.
     *
     * @param cameraId camera ID of the camera to use. A negative value means "no preference"
     * @return handle to {@link OpenedCamera} that was opened, or null if none could be opened
     */
    public static OpenedCamera open(int cameraId) {
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            return null;
        }

        if (cameraId >= numCameras) {
            return null;
        }

        if (cameraId <= -1) {
            // Select the rear-facing camera as our default camera.
            for (cameraId = 0; cameraId < numCameras; cameraId++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);

                CameraFacing facing = CameraFacing.values()[cameraInfo.facing];
                if (facing == CameraFacing.BACK) {
                    break;
                }
            }
            if (cameraId == numCameras) {
                cameraId = 0;
            }
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        Camera camera = Camera.open(cameraId);

        if (camera == null) {
            return null;
        }

        return new OpenedCamera(cameraId, camera, CameraFacing.values()[cameraInfo.facing],
                cameraInfo.orientation);
    }

}
