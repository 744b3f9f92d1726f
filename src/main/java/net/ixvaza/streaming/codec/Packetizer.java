package net.ixvaza.streaming.codec;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

/**
 * Reads encoded media from an input stream on its own thread and cuts it into RTP packets
 * (RFC 3550), which it hands to a Sink one access unit (video frame) at a time.
 */
public abstract class Packetizer implements Runnable {

  /** Receives the RTP packets of each access unit, in order. */
  public interface Sink {
    void onAccessUnit(List<byte[]> packets, boolean keyFrame);
  }

  protected static final int RTP_HEADER = 12;
  /** Largest RTP payload, so that a packet fits an Ethernet frame with IP/TCP headers. */
  protected static final int MAX_PAYLOAD = 1400;

  protected InputStream inputStream;
  protected volatile Sink sink;
  protected final int ssrc = new Random().nextInt();
  protected int sequence = new Random().nextInt(65536);
  protected final int payloadType;
  private Thread thread;

  protected Packetizer(int payloadType) {
    this.payloadType = payloadType;
  }

  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  public void setSink(Sink sink) {
    this.sink = sink;
  }

  public synchronized void start() {
    if (thread == null) {
      thread = new Thread(this, getClass().getSimpleName());
      thread.start();
    }
  }

  /** Stops the thread and closes the input stream, which ends a blocked read. */
  public synchronized void stop() {
    if (thread != null) {
      thread.interrupt();
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException e) {
        e.toString();
      }
      try {
        thread.join(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      thread = null;
    }
  }

  /** A packet with the RTP header filled in and room for payloadLength bytes after it. */
  protected byte[] newPacket(int payloadLength, long rtpTime, boolean marker) {
    byte[] packet = new byte[RTP_HEADER + payloadLength];
    packet[0] = (byte)0x80;  // version 2, no padding, no extension, no CSRC
    packet[1] = (byte)((marker ? 0x80 : 0) | (payloadType & 0x7f));
    packet[2] = (byte)(sequence >> 8);
    packet[3] = (byte)sequence;
    sequence = (sequence + 1) & 0xffff;
    packet[4] = (byte)(rtpTime >> 24);
    packet[5] = (byte)(rtpTime >> 16);
    packet[6] = (byte)(rtpTime >> 8);
    packet[7] = (byte)rtpTime;
    packet[8] = (byte)(ssrc >> 24);
    packet[9] = (byte)(ssrc >> 16);
    packet[10] = (byte)(ssrc >> 8);
    packet[11] = (byte)ssrc;
    return packet;
  }
}
