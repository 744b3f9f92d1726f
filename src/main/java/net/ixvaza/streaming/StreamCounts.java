package net.ixvaza.streaming;

/**
 * Stream counts of this process, reported with the session metadata ("streams", "strPerH").
 */
public final class StreamCounts {

  /** Live streams started: the RTSP client counts one each time the server accepts RECORD. */
  public static volatile long streamsStarted = 0L;

  private StreamCounts() {
  }
}
