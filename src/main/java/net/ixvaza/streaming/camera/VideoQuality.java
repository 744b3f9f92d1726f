package net.ixvaza.streaming.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Size, frame rate (fps) and bit rate (bit/s) of a video stream.
 */
public final class VideoQuality {

  public static final VideoQuality DEFAULT = new VideoQuality(320, 240, 15, 200000);

  public int width;
  public int height;
  public int framerate;
  public int bitrate;

  public VideoQuality(int width, int height, int framerate, int bitrate) {
    this.width = width;
    this.height = height;
    this.framerate = framerate;
    this.bitrate = bitrate;
  }

  public VideoQuality copy() {
    return new VideoQuality(width, height, framerate, bitrate);
  }

  /**
   * Returns a copy of the quality with the preview size the camera supports that is closest to
   * the wanted one (smallest sum of the width and height differences), and with the frame rate
   * lowered to the highest the camera supports. For example, 330x250 on a camera with 320x240 and
   * 640x480 gives 320x240.
   */
  public static VideoQuality findBestQuality(Camera.Parameters parameters, VideoQuality quality) {
    VideoQuality best = quality.copy();
    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
    if (sizes != null && !sizes.isEmpty()) {
      int minDiff = Integer.MAX_VALUE;
      for (Camera.Size size : sizes) {
        int diff = Math.abs(size.width - quality.width) + Math.abs(size.height - quality.height);
        if (diff < minDiff) {
          minDiff = diff;
          best.width = size.width;
          best.height = size.height;
        }
      }
    }
    int maxFps = findFpsRange(parameters)[1] / 1000;
    if (maxFps > 0 && best.framerate > maxFps) {
      best.framerate = maxFps;
    }
    return best;
  }

  /**
   * Returns the supported preview fps range (in fps times 1000) with the highest maximum, and of
   * those the one with the highest minimum. Without a list, the current range is returned.
   */
  public static int[] findFpsRange(Camera.Parameters parameters) {
    int[] range = new int[2];
    List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
    if (ranges != null && !ranges.isEmpty()) {
      for (int[] r : ranges) {
        if (r[1] > range[1] || (r[1] == range[1] && r[0] > range[0])) {
          range[0] = r[0];
          range[1] = r[1];
        }
      }
    } else {
      parameters.getPreviewFpsRange(range);
    }
    return range;
  }
}
