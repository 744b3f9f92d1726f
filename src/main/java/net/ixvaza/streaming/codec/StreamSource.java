package net.ixvaza.streaming.codec;

/**
 * What reads the output of an encoder (MediaCodecInputStream.source). setup() readies it for a new
 * encoder before the first frame comes.
 */
public interface StreamSource {

  void setup();
}
