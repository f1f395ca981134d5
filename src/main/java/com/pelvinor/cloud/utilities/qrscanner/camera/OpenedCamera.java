/*
 * Holds an opened camera handle together with its ID, facing and orientation, as built by
 * CameraOpener.open from the platform CameraInfo. All fields are final, so the values are fixed
 * once the object is constructed.
 */
package com.pelvinor.cloud.utilities.qrscanner.camera;

import android.hardware.Camera;

/**
 * Struct representing an opened {@link android.hardware.Camera}. Includes
 * other camera metadata and parameters.
 */
public final class OpenedCamera {
    private final int cameraId;
    private final Camera camera;
    private final CameraFacing facing;
    private final int orientation;

    public OpenedCamera(int cameraId, Camera camera, CameraFacing facing, int orientation) {
        this.cameraId = cameraId;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    public Camera getCamera() {
        return camera;
    }

    public CameraFacing getFacing() {
        return facing;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        // The char ',' is appended as a comma, so camera 1 facing FRONT at orientation 270 prints
        // "Camera #1 : FRONT,270".
        return "Camera #" + cameraId + " : " + facing + ',' + orientation;
    }
}
