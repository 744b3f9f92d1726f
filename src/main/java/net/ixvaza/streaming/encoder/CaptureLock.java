package net.ixvaza.streaming.encoder;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Lets only one MediaRecorder be set up and started at a time in the process. acquire() blocks
 * until no other thread holds the lock; release() gives it back, and does nothing when the calling
 * thread does not hold it, so it may also be called again from a finally block.
 */
public final class CaptureLock {

  private static final ReentrantLock lock = new ReentrantLock();

  private CaptureLock() {
  }

  public static void acquire() {
    lock.lock();
  }

  public static void release() {
    while (lock.isHeldByCurrentThread()) {
      lock.unlock();
    }
  }
}
