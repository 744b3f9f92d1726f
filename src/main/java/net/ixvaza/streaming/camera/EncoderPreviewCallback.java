/*
 * Feeds each buffered preview frame to the stream's MediaCodec: it copies the frame into
 * lastFrame, converts it with the FrameConverter, and queues it with a microsecond timestamp. The
 * codec must be started before construction.
 */
package net.ixvaza.streaming.camera;

import android.hardware.Camera;

import java.nio.ByteBuffer;

import net.ixvaza.streaming.encoder.FrameConverter;

final class EncoderPreviewCallback implements Camera.PreviewCallback {

  final FrameConverter converter;
  final CameraStream cameraStream;
  long timestamp;
  long lastTimestamp;
  long frameCount;
  ByteBuffer[] inputBuffers;

  EncoderPreviewCallback(CameraStream stream, FrameConverter converter_) {

    this.cameraStream = stream;
    this.converter = converter_;
    this.timestamp = System.nanoTime() / 1000L;
    this.lastTimestamp = this.timestamp;
    this.frameCount = 0L;
    this.inputBuffers = this.cameraStream.mediaCodec.getInputBuffers();
  }

  @Override
  public final void onPreviewFrame(byte[] data, Camera camera) {

    if (data != null) {
      // Copied because this buffer goes back to the camera and will be overwritten.
      cameraStream.lastFrame = data.clone();
    }

    long time_point = System.nanoTime() / 1000L;

    this.lastTimestamp = this.timestamp;
    this.timestamp = time_point;

    if (this.frameCount++ > 3L) {
      this.frameCount = 0L;
    }

    try {
      // Waits up to 500 ms for an input slot; if none frees up, the frame is dropped.
      int input_buf_idx = this.cameraStream.mediaCodec.dequeueInputBuffer(500000L);
      if (input_buf_idx >= 0) {
        this.inputBuffers[input_buf_idx].clear();
        if (data != null) {
          FrameConverter conv = this.converter;
          ByteBuffer buf = this.inputBuffers[input_buf_idx];
          byte[] dst = conv.convert(data);
          buf.put(dst, 0, buf.capacity() < data.length ? buf.capacity() : data.length);
        }
        this.cameraStream.mediaCodec.queueInputBuffer(input_buf_idx, 0, this.inputBuffers[input_buf_idx].position(), this.timestamp, 0);
      }
    } finally {
      // The buffer is always returned, even after a failure; otherwise the camera runs out of
      // buffers.
      CameraStream.camera.addCallbackBuffer(data);
    }
  }
}
