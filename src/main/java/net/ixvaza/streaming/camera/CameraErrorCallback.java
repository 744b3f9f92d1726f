/*
 * Reacts to an asynchronous camera error by releasing the camera, ignoring any failure while doing
 * so, and then notifying the stream's callback through onError2 if one is set.
 */
package net.ixvaza.streaming.camera;

import android.hardware.Camera;

final class CameraErrorCallback implements Camera.ErrorCallback {

  final CameraStream cameraStream;

  CameraErrorCallback(CameraStream stream) {

    this.cameraStream = stream;
  }

  @Override
  public final void onError(int code, Camera camera) {

    try {
      this.cameraStream.releaseCamera();
    } catch (Exception e) {
    }

    if (this.cameraStream.callback != null) {
      this.cameraStream.callback.onError2();
    }
  }
}
