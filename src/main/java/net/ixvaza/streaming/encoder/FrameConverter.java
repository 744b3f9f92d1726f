package net.ixvaza.streaming.encoder;

import android.media.MediaCodecInfo;

/**
 * Converts camera preview frames (NV21: the Y plane, then V and U interleaved) to the YUV 4:2:0
 * layout the encoder takes: semi-planar (NV12, U and V interleaved) or planar (I420, the U plane
 * then the V plane). The output has the same length as the input.
 */
public final class FrameConverter {

  /** Pixels per frame (width x height); a frame holds frameSize * 3 / 2 bytes. */
  public final int frameSize;
  public final int colorFormat;
  private byte[] out;

  public FrameConverter(int width, int height, int colorFormat) {
    this.frameSize = width * height;
    this.colorFormat = colorFormat;
  }

  public byte[] convert(byte[] data) {
    int chroma = frameSize / 4;
    if (data.length < frameSize + 2 * chroma) {
      return data;  // not a whole frame: passed on as it is
    }
    if (out == null || out.length != data.length) {
      out = new byte[data.length];
    }
    System.arraycopy(data, 0, out, 0, frameSize);
    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
      for (int i = 0; i < chroma; i++) {
        out[frameSize + i] = data[frameSize + 2 * i + 1];  // U
        out[frameSize + chroma + i] = data[frameSize + 2 * i];  // V
      }
    } else {
      for (int i = 0; i < chroma; i++) {
        out[frameSize + 2 * i] = data[frameSize + 2 * i + 1];
        out[frameSize + 2 * i + 1] = data[frameSize + 2 * i];
      }
    }
    return out;
  }
}
