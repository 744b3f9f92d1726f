package net.ixvaza.streaming.exceptions;

import java.io.IOException;

/**
 * Thrown when the encoder of a stream cannot be set up or started. It is an IOException, so the
 * start methods of the streams pass it on unchanged.
 */
public class StreamException extends IOException {

  public StreamException(String message) {
    super(message);
  }
}
