package net.ixvaza.streaming.g;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import net.ixvaza.streaming.MediaStream;
import net.ixvaza.streaming.StreamCounts;
import net.ixvaza.streaming.camera.CameraStream;
import net.ixvaza.streaming.codec.Packetizer;
import net.ixvaza.streaming.codec.VideoPacketizer;

/**
 * RTSP client that pushes the camera's H.264 video to the streaming server: ANNOUNCE (SDP with
 * the SPS/PPS), SETUP (RTP over the RTSP connection, interleaved channels 0-1), RECORD, then the
 * RTP packets of the VideoPacketizer, each framed as '$', channel, 16-bit length; TEARDOWN when
 * stopped. Basic and Digest authentication are answered with the credentials when the server asks.
 *
 * The server (h.a, port), the stream path and the credentials are set by
 * AppUtils.configureStreamCredentials; the session h.e, the video stream, by the recorder screen.
 * Starts, stops and file sends run one at a time on the client's own thread.
 *
 * isStreaming(), queuedFrames() frames queued for sending, stopStream(), audioLevel() microphone
 * level, log(String), startStream(Runnable), sendMp4(path, ...) send a local mp4 file. Fields: b
 * refused starts (counted by the caller), d_3 the session can stream (cleared when its encoder
 * fails to start, set again by setSession), e the stream dropped or failed to start and has not
 * been stopped on purpose since.
 */
public class a implements Packetizer.Sink {

  /** Told when a file send starts and when it has ended, whether it went out or not. */
  public interface SendListener {
    void onSendStarted();

    void onSendFinished();
  }

  /** Where and what to stream. */
  public static final class Parameters {
    public volatile String a = null;  // server host
    public volatile int port = 1935;
    public volatile String path = "";
    public volatile String user = null;
    public volatile String password = null;
    public volatile MediaStream e = null;  // the session: the video stream to send
  }

  private static final String TAG = "RtspClient";
  private static final long PARAMETER_SETS_WAIT_MS = 5000L;

  public final Parameters h = new Parameters();
  public volatile int b = 0;
  public volatile boolean d_3 = false;
  public volatile boolean e = false;

  private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, "RtspClient");
      thread.setDaemon(true);
      return thread;
    }
  });
  private final LinkedBlockingQueue<Sample> queue = new LinkedBlockingQueue<>();
  private volatile boolean streaming = false;
  private volatile boolean starting = false;
  private volatile Connection connection = null;
  private volatile int peak = 0;
  private Thread meter = null;

  private static final class Sample {
    final List<byte[]> packets;
    final boolean keyFrame;

    Sample(List<byte[]> packets, boolean keyFrame) {
      this.packets = packets;
      this.keyFrame = keyFrame;
    }
  }

  /** session: the video stream to send (see setSession). */
  public a(MediaStream session) {
    setSession(session);
  }

  public void setServerAddress(String host, int port) {
    h.a = host;
    h.port = port;
  }

  public void setStreamPath(String path) {
    h.path = path != null ? path : "";
  }

  public void setCredentials(String user, String password) {
    h.user = user;
    h.password = password;
  }

  /** Also after the session's encoder failed to start, to allow starts again. */
  public void setSession(MediaStream stream) {
    h.e = stream;
    d_3 = stream != null;
  }

  /** Whether the server is receiving the live stream. */
  public boolean isStreaming() {
    return streaming;
  }

  /** Frames waiting to be sent. */
  public int queuedFrames() {
    return queue.size();
  }

  /**
   * Stops the live stream: the session ends with TEARDOWN, and the encoder stops unless it records
   * mp4 chunks (CameraStream.recordingEnabled).
   */
  public void stopStream() {
    e = false;
    worker.execute(new Runnable() {
      @Override
      public void run() {
        stopStreaming(true);
      }
    });
  }

  /**
   * The loudest microphone sample since the last call, divided by 128 (0 to 256). The microphone is
   * opened at the first call.
   */
  public int audioLevel() {
    startMeter();
    int level = peak / 128;
    peak = 0;
    return level;
  }

  public void log(String message) {
    Log.i(TAG, message);
  }

  /** Starts the live stream unless it runs or is starting; onStarted runs once RECORD is accepted. */
  public void startStream(final Runnable onStarted) {
    if (streaming || starting) {
      return;
    }
    starting = true;
    worker.execute(new Runnable() {
      @Override
      public void run() {
        try {
          startStreaming(onStarted);
        } finally {
          starting = false;
        }
      }
    });
  }

  /** Sends the H.264 track of a local mp4 file as a stream of its own, in real time. */
  public void sendMp4(String path, final Runnable done) {
    sendMp4(path, new SendListener() {
      @Override
      public void onSendStarted() {
      }

      @Override
      public void onSendFinished() {
        if (done != null) {
          done.run();
        }
      }
    });
  }

  public void sendMp4(final String path, final SendListener callback) {
    worker.execute(new Runnable() {
      @Override
      public void run() {
        if (callback != null) {
          callback.onSendStarted();
        }
        try {
          sendFile(path);
          log("Sent " + path);
        } catch (Exception ex) {
          log("Could not send " + path + ": " + ex);
        } finally {
          if (callback != null) {
            callback.onSendFinished();
          }
        }
      }
    });
  }

  @Override
  public void onAccessUnit(List<byte[]> packets, boolean keyFrame) {
    if (starting || streaming) {
      queue.offer(new Sample(packets, keyFrame));
    }
  }

  private void startStreaming(Runnable onStarted) {
    MediaStream stream = h.e;
    String host = h.a;
    if (streaming || stream == null || host == null) {
      return;
    }
    Packetizer packetizer = stream.getVideoPacketizer();
    queue.clear();
    try {
      if (!(packetizer instanceof VideoPacketizer)) {
        throw new IOException("Only H.264 video is streamed");
      }
      packetizer.setSink(this);
      if (!stream.isStreaming()) {  // an encoder already recording mp4 chunks is used as it is
        stream.configure();
        stream.start();
      }
      CameraStream.setLiveMode(true);
    } catch (Exception ex) {
      log("The video stream did not start: " + ex);
      d_3 = false;
      e = true;
      stopStreaming(false);
      return;
    }
    try {
      VideoPacketizer video = (VideoPacketizer)packetizer;
      long until = System.currentTimeMillis() + PARAMETER_SETS_WAIT_MS;
      while ((video.sps == null || video.pps == null) && System.currentTimeMillis() < until) {
        Thread.sleep(50L);
      }
      if (video.sps == null || video.pps == null) {
        throw new IOException("The encoder gave no SPS/PPS");
      }
      final Connection c = new Connection(host, h.port, h.path, h.user, h.password);
      connection = c;
      c.publish(video.sps, video.pps);
      streaming = true;
      b = 0;
      e = false;
      StreamCounts.streamsStarted++;
      new Thread(new Runnable() {
        @Override
        public void run() {
          send(c);
        }
      }, "RtspSender").start();
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            c.drain();
            lost(c, "closed by the server");
          } catch (IOException ex) {
            lost(c, ex.toString());
          }
        }
      }, "RtspReader").start();
      log("Streaming to " + c.url);
      if (onStarted != null) {
        onStarted.run();
      }
    } catch (Exception ex) {
      log("Stream start failed: " + ex);
      e = true;
      stopStreaming(false);
    }
  }

  /** Sends the queued frames, from the first key frame on, while c is the live connection. */
  private void send(Connection c) {
    boolean keySeen = false;
    try {
      while (streaming && connection == c) {
        Sample sample = queue.poll(1, TimeUnit.SECONDS);
        if (sample == null) {
          continue;
        }
        if (!keySeen && !sample.keyFrame) {
          continue;
        }
        keySeen = true;
        c.send(sample.packets);
      }
    } catch (IOException ex) {
      lost(c, ex.toString());
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }

  private void lost(Connection c, String reason) {
    if (streaming && connection == c) {
      log("Stream connection lost: " + reason);
      e = true;
      worker.execute(new Runnable() {
        @Override
        public void run() {
          stopStreaming(false);
        }
      });
    }
  }

  private void stopStreaming(boolean teardown) {
    streaming = false;
    Connection c = connection;
    connection = null;
    MediaStream stream = h.e;
    if (stream != null) {
      stream.getVideoPacketizer().setSink(null);
      if (!CameraStream.recordingEnabled) {  // while mp4 chunks are recorded the encoder goes on
        CameraStream.setLiveMode(false);
        stream.stop();
      }
    }
    if (c != null) {
      if (teardown) {
        c.teardown();
      }
      c.close();
    }
    queue.clear();
  }

  private void sendFile(String path) throws IOException, InterruptedException {
    String host = h.a;
    if (host == null) {
      throw new IOException("No server address");
    }
    MediaExtractor extractor = new MediaExtractor();
    Connection c = null;
    try {
      extractor.setDataSource(path);
      MediaFormat format = null;
      for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
        if ("video/avc".equals(extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME))) {
          format = extractor.getTrackFormat(i);
          extractor.selectTrack(i);
        }
      }
      if (format == null) {
        throw new IOException("No H.264 track");
      }
      VideoPacketizer video = new VideoPacketizer();
      for (String key : new String[] {"csd-0", "csd-1"}) {
        if (format.containsKey(key)) {
          ByteBuffer csd = format.getByteBuffer(key).duplicate();
          byte[] data = new byte[csd.remaining()];
          csd.get(data);
          video.packetize(data, data.length, 0L);  // no sink yet: only the SPS/PPS are kept
        }
      }
      if (video.sps == null || video.pps == null) {
        throw new IOException("No SPS/PPS");
      }
      c = new Connection(host, h.port, h.path, h.user, h.password);
      c.publish(video.sps, video.pps);
      final Connection target = c;
      final IOException[] failure = new IOException[1];
      video.setSink(new Packetizer.Sink() {
        @Override
        public void onAccessUnit(List<byte[]> packets, boolean keyFrame) {
          try {
            target.send(packets);
          } catch (IOException ex) {
            failure[0] = ex;
          }
        }
      });
      int capacity = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
          ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : (1 << 20);
      ByteBuffer buffer = ByteBuffer.allocate(capacity);
      byte[] data = new byte[capacity];
      long startMs = System.currentTimeMillis();
      long firstUs = -1L;
      int size;
      while (failure[0] == null && (size = extractor.readSampleData(buffer, 0)) >= 0) {
        long timeUs = extractor.getSampleTime();
        if (firstUs < 0L) {
          firstUs = timeUs;
        }
        long wait = startMs + (timeUs - firstUs) / 1000L - System.currentTimeMillis();
        if (wait > 0L) {
          Thread.sleep(wait);
        }
        ByteBuffer sample = buffer.duplicate();
        sample.position(0);
        sample.limit(size);
        sample.get(data, 0, size);
        video.packetize(data, size, timeUs);
        extractor.advance();
      }
      if (failure[0] != null) {
        throw failure[0];
      }
      c.teardown();
    } finally {
      extractor.release();
      if (c != null) {
        c.close();
      }
    }
  }

  private synchronized void startMeter() {
    if (meter == null) {
      meter = new Thread(new Runnable() {
        @Override
        public void run() {
          measure();
        }
      }, "AudioLevel");
      meter.setDaemon(true);
      meter.start();
    }
  }

  /** Keeps the loudest sample in peak; audioLevel() reads and clears it. */
  private void measure() {
    int rate = 8000;
    int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT), 1600);
    AudioRecord record = null;
    try {
      record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT, size * 2);
      if (record.getState() != AudioRecord.STATE_INITIALIZED) {
        log("The microphone could not be opened");
        return;
      }
      record.startRecording();
      short[] samples = new short[size / 2];
      while (true) {
        long readStart = System.currentTimeMillis();
        int n = record.read(samples, 0, samples.length);
        int max = peak;
        for (int i = 0; i < n; i++) {
          max = Math.max(max, Math.abs((int)samples[i]));
        }
        peak = max;
        // read() blocks until the samples are recorded; a source that does not is paced here.
        long left = readStart + Math.max(n, 0) * 1000L / rate - System.currentTimeMillis();
        Thread.sleep(n > 0 ? Math.max(left, 0L) : 100L);
      }
    } catch (Exception ex) {
      log("No audio level: " + ex);
    } finally {
      if (record != null) {
        record.release();
      }
    }
  }

  /** One RTSP connection to the server, which carries the RTP packets once recording. */
  private static final class Connection {
    final Socket socket;
    final InputStream in;
    final OutputStream out;
    final String url;
    final String user;
    final String password;
    int cseq = 0;
    String session = null;
    String challenge = null;

    Connection(String host, int port, String path, String user, String password) throws IOException {
      this.user = user;
      this.password = password;
      socket = new Socket();
      socket.connect(new InetSocketAddress(host, port), 5000);
      socket.setSoTimeout(10000);
      socket.setTcpNoDelay(true);
      in = new BufferedInputStream(socket.getInputStream());
      out = new BufferedOutputStream(socket.getOutputStream());
      url = "rtsp://" + host + ":" + port + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** ANNOUNCE, SETUP and RECORD; throws unless the server accepts each. */
    void publish(byte[] sps, byte[] pps) throws IOException {
      long id = System.currentTimeMillis();
      String sdp = "v=0\r\n"
          + "o=- " + id + " " + id + " IN IP4 " + socket.getLocalAddress().getHostAddress() + "\r\n"
          + "s=Unnamed\r\n"
          + "i=N/A\r\n"
          + "c=IN IP4 " + socket.getInetAddress().getHostAddress() + "\r\n"
          + "t=0 0\r\n"
          + "a=recvonly\r\n"
          + "m=video 0 RTP/AVP 96\r\n"
          + "a=rtpmap:96 H264/90000\r\n"
          + "a=fmtp:96 packetization-mode=1;profile-level-id="
          + String.format(Locale.ROOT, "%02x%02x%02x", sps[1] & 0xff, sps[2] & 0xff, sps[3] & 0xff)
          + ";sprop-parameter-sets=" + Base64.encodeToString(sps, Base64.NO_WRAP) + ","
          + Base64.encodeToString(pps, Base64.NO_WRAP) + ";\r\n"
          + "a=control:trackID=0\r\n";
      expectOk("ANNOUNCE", request("ANNOUNCE", url, "Content-Type: application/sdp\r\n", sdp));
      Map<String, String> setup = request("SETUP", url + "/trackID=0",
          "Transport: RTP/AVP/TCP;unicast;mode=record;interleaved=0-1\r\n", null);
      expectOk("SETUP", setup);
      if (setup.get("session") == null) {
        throw new IOException("SETUP was answered without a session");
      }
      session = setup.get("session").split(";")[0].trim();
      expectOk("RECORD", request("RECORD", url, "Range: npt=0.000-\r\n", null));
      socket.setSoTimeout(0);
    }

    void send(List<byte[]> packets) throws IOException {
      synchronized (out) {
        for (byte[] packet : packets) {
          out.write('$');
          out.write(0);
          out.write((packet.length >> 8) & 0xff);
          out.write(packet.length & 0xff);
          out.write(packet);
        }
        out.flush();
      }
    }

    /** Reads and drops what the server sends while recording (RTCP, replies) until it closes. */
    void drain() throws IOException {
      byte[] buffer = new byte[4096];
      while (in.read(buffer) >= 0) {
        // dropped
      }
    }

    void teardown() {
      try {
        write("TEARDOWN", url, "", null);
      } catch (IOException ex) {
        ex.toString();
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException ex) {
        ex.toString();
      }
    }

    private static void expectOk(String method, Map<String, String> response) throws IOException {
      if (!"200".equals(response.get(":status"))) {
        throw new IOException(method + " answered " + response.get(":status") + " " + response.get(":reason"));
      }
    }

    /** Sends a request and reads its answer, answering one authentication challenge. */
    private Map<String, String> request(String method, String uri, String headers, String body) throws IOException {
      write(method, uri, headers, body);
      Map<String, String> response = readResponse();
      if ("401".equals(response.get(":status")) && challenge == null && user != null
          && response.get("www-authenticate") != null) {
        challenge = response.get("www-authenticate");
        write(method, uri, headers, body);
        response = readResponse();
      }
      return response;
    }

    private void write(String method, String uri, String headers, String body) throws IOException {
      StringBuilder request = new StringBuilder();
      request.append(method).append(' ').append(uri).append(" RTSP/1.0\r\n");
      request.append("CSeq: ").append(++cseq).append("\r\n");
      if (session != null) {
        request.append("Session: ").append(session).append("\r\n");
      }
      if (challenge != null) {
        request.append("Authorization: ").append(authorization(method, uri)).append("\r\n");
      }
      request.append(headers);
      byte[] content = body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
      if (content != null) {
        request.append("Content-Length: ").append(content.length).append("\r\n");
      }
      request.append("\r\n");
      synchronized (out) {
        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        if (content != null) {
          out.write(content);
        }
        out.flush();
      }
    }

    /** Status code (":status"), reason (":reason") and headers, by lower-case name. */
    private Map<String, String> readResponse() throws IOException {
      String status = readLine();
      while (status.isEmpty()) {
        status = readLine();
      }
      String[] parts = status.split(" ", 3);
      if (parts.length < 2 || !parts[0].startsWith("RTSP/")) {
        throw new IOException("Not an RTSP answer: " + status);
      }
      Map<String, String> response = new HashMap<>();
      response.put(":status", parts[1]);
      response.put(":reason", parts.length > 2 ? parts[2] : "");
      String line;
      while (!(line = readLine()).isEmpty()) {
        int colon = line.indexOf(':');
        if (colon > 0) {
          response.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
      }
      if (response.containsKey("content-length")) {
        int length = Integer.parseInt(response.get("content-length"));
        for (int i = 0; i < length; i++) {
          if (in.read() < 0) {
            throw new IOException("The connection closed");
          }
        }
      }
      return response;
    }

    private String readLine() throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int c;
      while ((c = in.read()) != '\n') {
        if (c < 0) {
          throw new IOException("The connection closed");
        }
        if (c != '\r') {
          line.write(c);
        }
      }
      return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private String authorization(String method, String uri) {
      if (challenge.toLowerCase(Locale.ROOT).startsWith("basic")) {
        return "Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8),
            Base64.NO_WRAP);
      }
      String realm = parameter(challenge, "realm");
      String nonce = parameter(challenge, "nonce");
      String opaque = parameter(challenge, "opaque");
      String response = md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
      return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\""
          + uri + "\", response=\"" + response + "\"" + (opaque.isEmpty() ? "" : ", opaque=\"" + opaque + "\"");
    }

    private static String parameter(String header, String name) {
      int start = header.indexOf(name + "=\"");
      if (start < 0) {
        return "";
      }
      start += name.length() + 2;
      int end = header.indexOf('"', start);
      return end < 0 ? header.substring(start) : header.substring(start, end);
    }

    private static String md5(String text) {
      try {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
          hex.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        }
        return hex.toString();
      } catch (NoSuchAlgorithmException ex) {
        throw new IllegalStateException(ex);
      }
    }
  }
}
