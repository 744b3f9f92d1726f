package net.ixvaza.streaming.codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * H.264 over RTP (RFC 6184, packetization mode 1): a NAL unit that fits one packet is sent as it
 * is (single NAL unit packet), a larger one is cut into FU-A fragments. The RTP clock is 90 kHz and
 * the marker bit is set on the last packet of each frame. The last SPS and PPS seen are kept for
 * the session description, and sent again before each IDR frame that comes without them.
 *
 * Input from a MediaCodecInputStream is read one encoded frame (Annex B, start codes) at a time,
 * stamped with the frame's presentation time. Any other input is MediaRecorder output after the
 * "mdat" header: NAL units each preceded by their 4-byte length, stamped with the time of reading.
 */
public final class VideoPacketizer extends Packetizer implements StreamSource {

  public volatile byte[] sps;
  public volatile byte[] pps;

  public VideoPacketizer() {
    super(96);
  }

  /** A new encoder brings its own parameter sets. */
  @Override
  public void setup() {
    sps = null;
    pps = null;
  }

  @Override
  public void run() {
    try {
      if (inputStream instanceof MediaCodecInputStream) {
        readFrames((MediaCodecInputStream)inputStream);
      } else {
        readLengthPrefixed(new DataInputStream(inputStream));
      }
    } catch (IOException e) {
      // The input was closed by stop(), or ended.
      e.toString();
    }
  }

  private void readFrames(MediaCodecInputStream in) throws IOException {
    byte[] buffer = new byte[65536];
    while (!Thread.interrupted()) {
      int length = in.read(buffer, 0, buffer.length);
      if (length <= 0) {
        // A dropped frame, or none yet: wait a little.
        try {
          Thread.sleep(5L);
        } catch (InterruptedException e) {
          return;
        }
        continue;
      }
      while (in.available() > 0) {
        if (length + in.available() > buffer.length) {
          buffer = Arrays.copyOf(buffer, length + in.available());
        }
        int n = in.read(buffer, length, buffer.length - length);
        if (n <= 0) {
          break;
        }
        length += n;
      }
      packetize(buffer, length, in.bufferInfo.presentationTimeUs);
    }
  }

  private void readLengthPrefixed(DataInputStream in) throws IOException {
    while (!Thread.interrupted()) {
      int length = in.readInt();
      if (length <= 0 || length > (4 << 20)) {
        throw new IOException("Lost the NAL unit framing: length " + length);
      }
      byte[] nal = new byte[length];
      in.readFully(nal);
      emit(nal, Arrays.asList(new int[] {0, length}), System.nanoTime() / 1000L);
    }
  }

  /**
   * Packetizes one access unit in Annex B form (data without any start code is taken as a single
   * NAL unit) and hands the packets to the sink.
   */
  public void packetize(byte[] data, int length, long ptsUs) {
    emit(data, split(data, length), ptsUs);
  }

  private void emit(byte[] data, List<int[]> nals, long ptsUs) {
    long rtpTime = (ptsUs * 9L / 100L) & 0xffffffffL;
    boolean keyFrame = false;
    boolean hasSps = false;
    boolean hasPps = false;
    for (int[] nal : nals) {
      int type = data[nal[0]] & 0x1f;
      if (type == 7) {
        sps = Arrays.copyOfRange(data, nal[0], nal[1]);
        hasSps = true;
      } else if (type == 8) {
        pps = Arrays.copyOfRange(data, nal[0], nal[1]);
        hasPps = true;
      } else if (type == 5) {
        keyFrame = true;
      }
    }
    List<byte[]> packets = new ArrayList<>();
    byte[] s = sps;
    byte[] p = pps;
    if (keyFrame && !(hasSps && hasPps) && s != null && p != null) {
      addNal(packets, s, 0, s.length, rtpTime, false);
      addNal(packets, p, 0, p.length, rtpTime, false);
    }
    for (int i = 0; i < nals.size(); i++) {
      int[] nal = nals.get(i);
      int type = data[nal[0]] & 0x1f;
      addNal(packets, data, nal[0], nal[1], rtpTime, i == nals.size() - 1 && type >= 1 && type <= 5);
    }
    Sink target = sink;
    if (target != null && !packets.isEmpty()) {
      target.onAccessUnit(packets, keyFrame);
    }
  }

  private void addNal(List<byte[]> packets, byte[] data, int start, int end, long rtpTime, boolean marker) {
    int length = end - start;
    if (length <= MAX_PAYLOAD) {
      byte[] packet = newPacket(length, rtpTime, marker);
      System.arraycopy(data, start, packet, RTP_HEADER, length);
      packets.add(packet);
      return;
    }
    byte header = data[start];
    int position = start + 1;  // the NAL header is carried in the FU indicator and FU header
    boolean first = true;
    while (position < end) {
      int chunk = Math.min(MAX_PAYLOAD - 2, end - position);
      boolean last = position + chunk == end;
      byte[] packet = newPacket(chunk + 2, rtpTime, marker && last);
      packet[RTP_HEADER] = (byte)((header & 0xe0) | 28);  // F and NRI of the NAL, type 28 = FU-A
      packet[RTP_HEADER + 1] = (byte)((first ? 0x80 : 0) | (last ? 0x40 : 0) | (header & 0x1f));
      System.arraycopy(data, position, packet, RTP_HEADER + 2, chunk);
      packets.add(packet);
      position += chunk;
      first = false;
    }
  }

  /** Start and end of each NAL unit between start codes (00 00 01, or 00 00 00 01). */
  private static List<int[]> split(byte[] data, int length) {
    List<int[]> nals = new ArrayList<>();
    int start = -1;
    int i = 0;
    while (i + 2 < length) {
      if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
        if (start >= 0) {
          int end = i;
          while (end > start && data[end - 1] == 0) {
            end--;
          }
          if (end > start) {
            nals.add(new int[] {start, end});
          }
        }
        i += 3;
        start = i;
      } else {
        i++;
      }
    }
    if (start < 0) {
      if (length > 0) {
        nals.add(new int[] {0, length});
      }
    } else if (start < length) {
      nals.add(new int[] {start, length});
    }
    return nals;
  }
}
