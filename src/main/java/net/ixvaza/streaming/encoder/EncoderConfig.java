package net.ixvaza.streaming.encoder;

import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import net.ixvaza.streaming.exceptions.StreamException;

/**
 * The H.264 encoder and the colour format used to encode camera preview buffers, with the
 * converter that puts the preview frames into that format. The choice is kept in the preferences
 * under "libstreaming-encoder-WIDTH,HEIGHT" as "codecName,colorFormat".
 */
public final class EncoderConfig {

  public final String codecName;
  public final int colorFormat;
  public final FrameConverter converter;

  private EncoderConfig(String codecName, int colorFormat, int width, int height) {
    this.codecName = codecName;
    this.colorFormat = colorFormat;
    this.converter = new FrameConverter(width, height, colorFormat);
  }

  /**
   * Takes the first H.264 encoder that accepts semi-planar or, failing that, planar YUV 4:2:0.
   */
  public static EncoderConfig create(SharedPreferences prefs, int width, int height) throws StreamException {
    String key = "libstreaming-encoder-" + width + "," + height;
    if (prefs != null && prefs.contains(key)) {
      String[] saved = prefs.getString(key, "").split(",");
      if (saved.length == 2) {
        try {
          return new EncoderConfig(saved[0], Integer.parseInt(saved[1]), width, height);
        } catch (NumberFormatException e) {
          e.toString();
        }
      }
    }
    int[] wanted = {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar};
    MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
    for (int format : wanted) {
      for (MediaCodecInfo info : infos) {
        if (!info.isEncoder()) {
          continue;
        }
        for (String type : info.getSupportedTypes()) {
          if (!type.equalsIgnoreCase("video/avc")) {
            continue;
          }
          for (int color : info.getCapabilitiesForType(type).colorFormats) {
            if (color == format) {
              if (prefs != null) {
                prefs.edit().putString(key, info.getName() + "," + color).commit();
              }
              return new EncoderConfig(info.getName(), color, width, height);
            }
          }
        }
      }
    }
    throw new StreamException("No H.264 encoder takes YUV 4:2:0 buffers");
  }
}
