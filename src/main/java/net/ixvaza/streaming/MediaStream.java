package net.ixvaza.streaming;

import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.IOException;

import net.ixvaza.streaming.camera.CameraStream;
import net.ixvaza.streaming.camera.Mp4Muxer;
import net.ixvaza.streaming.camera.g;
import net.ixvaza.streaming.codec.Packetizer;

/**
 * An encoded media stream whose output a packetizer reads. The state picks the encoder:
 * 1 MediaRecorder (its output comes back through a pipe, sourceType 2, or a pair of local
 * sockets), 2 MediaCodec fed with preview buffers, 5 MediaCodec fed through its input Surface.
 * configured is set once an encoder runs and cleared by stop().
 */
public abstract class MediaStream {

  public static final int MODE_MEDIACODEC_BUFFERS = 2;
  public static final int MODE_MEDIACODEC_SURFACE = 5;
  public static final int SOURCE_PIPE = 2;

  protected Packetizer packetizer = null;
  protected int state = MODE_MEDIACODEC_SURFACE;
  protected int sourceType = SOURCE_PIPE;
  protected ParcelFileDescriptor writeFd = null;
  protected ParcelFileDescriptor parcelReadFd = null;
  protected LocalSocket writeSocket = null;
  protected LocalSocket localReadSocket = null;
  private LocalServerSocket localServer = null;
  protected MediaRecorder recorder = null;
  public MediaCodec mediaCodec = null;
  protected MediaCodec[] mediaCodecs = null;
  /** Records the Surface encoder's output as mp4 chunks while CameraStream.recordingEnabled is set. */
  protected Mp4Muxer mp4Muxer = null;
  protected volatile boolean configured = false;

  public abstract Packetizer getVideoPacketizer();

  public abstract String getMimeType();

  protected abstract void startMediaRecorder() throws IOException;

  protected abstract void startMediaCodec() throws IOException;

  /** Whether an encoder runs (between start() and stop()). */
  public boolean isStreaming() {
    return configured;
  }

  /**
   * Readies the stream for a new start: an encoder still running is stopped. g.configuringEncoder is
   * set meanwhile.
   */
  public synchronized void configure() throws IOException {
    g.configuringEncoder = true;
    try {
      if (configured) {
        stop();
      }
      if (packetizer == null) {
        throw new IOException("The stream has no packetizer");
      }
    } finally {
      g.configuringEncoder = false;
    }
  }

  /** Starts the encoder of the state and the packetizer on its output (Packetizer.start() runs once). */
  public synchronized void start() throws IOException {
    g.configuringEncoder = true;
    try {
      if (configured) {
        return;
      }
      if (mp4Muxer == null && CameraStream.recordingEnabled) {
        mp4Muxer = new Mp4Muxer();
      }
      if (state == MODE_MEDIACODEC_BUFFERS || state == MODE_MEDIACODEC_SURFACE) {
        startMediaCodec();
      } else {
        startMediaRecorder();
      }
      // The Surface encoder only hands its output to the packetizer; it is started here.
      packetizer.start();
    } finally {
      g.configuringEncoder = false;
    }
  }

  /**
   * Stops the packetizer and the encoder, closes the MediaRecorder's pipe or sockets and finishes
   * the mp4 chunk. Each step runs even if an earlier one failed.
   */
  public synchronized void stop() {
    if (packetizer != null) {
      packetizer.stop();
    }
    if (recorder != null) {
      CameraStream.stopRecording(recorder);
      recorder.release();
      recorder = null;
    }
    closeOutput();
    if (mediaCodec != null) {
      releaseCodec(mediaCodec);
      mediaCodec = null;
    }
    if (mediaCodecs != null) {
      for (int i = 0; i < mediaCodecs.length; i++) {
        if (mediaCodecs[i] != null) {
          releaseCodec(mediaCodecs[i]);
          mediaCodecs[i] = null;
        }
      }
      mediaCodecs = null;
    }
    if (mp4Muxer != null) {
      mp4Muxer.stop();
      mp4Muxer = null;
    }
    configured = false;
  }

  /**
   * Creates where the MediaRecorder writes to: a pipe (writeFd, read back through parcelReadFd)
   * or, for other source types, a connected pair of local sockets (writeSocket, localReadSocket).
   */
  protected void prepareStream() throws IOException {
    closeOutput();
    if (sourceType == SOURCE_PIPE) {
      ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
      parcelReadFd = pipe[0];
      writeFd = pipe[1];
    } else {
      String name = "net.ixvaza.streaming-" + System.nanoTime();
      localServer = new LocalServerSocket(name);
      localReadSocket = new LocalSocket();
      localReadSocket.connect(new LocalSocketAddress(name));
      localReadSocket.setReceiveBufferSize(500000);
      writeSocket = localServer.accept();
      writeSocket.setSendBufferSize(500000);
    }
  }

  private void closeOutput() {
    closeQuietly(writeFd);
    closeQuietly(parcelReadFd);
    closeQuietly(writeSocket);
    closeQuietly(localReadSocket);
    closeQuietly(localServer);
    writeFd = null;
    parcelReadFd = null;
    writeSocket = null;
    localReadSocket = null;
    localServer = null;
  }

  private static void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException e) {
      e.toString();
    }
  }

  private static void releaseCodec(MediaCodec codec) {
    try {
      codec.stop();
    } catch (Exception e) {
      e.toString();
    }
    try {
      codec.release();
    } catch (Exception e) {
      e.toString();
    }
  }
}
