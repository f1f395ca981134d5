package com.pelvinor.cloud.utilities.qrscanner.camera;

/**
 * Values corresponding to {@code Camera.CameraInfo.CAMERA_FACING_BACK} and
 * {@code CAMERA_FACING_FRONT}. These must not change, as they match the platform values!
 */
public enum CameraFacing {
    BACK,
    FRONT,
}
