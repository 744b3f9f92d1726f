package net.ixvaza.streaming.camera;

import android.media.MediaRecorder;

import net.ixvaza.streaming.StreamStats;
import net.ixvaza.streaming.codec.VideoPacketizer;

/**
 * The camera's H.264 stream, packetized for RTP by a VideoPacketizer. The encoder is fed through
 * its input Surface where SurfaceTexture is available (state 5), otherwise with preview buffers
 * (state 2).
 */
public class H264Stream extends CameraStream {

  public H264Stream(int facing) {
    super(facing);
    packetizer = new VideoPacketizer();
    videoEncoder = MediaRecorder.VideoEncoder.H264;
    state = StreamStats.usesSurfaceTexture() ? MODE_MEDIACODEC_SURFACE : MODE_MEDIACODEC_BUFFERS;
  }

  public H264Stream() {
    this(0);
  }

  @Override
  public String getMimeType() {
    return "video/avc";
  }
}
