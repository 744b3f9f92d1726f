/*
 * Calls a TickListener about once a second on the thread behind handler: tickRunnable runs the
 * listener and reposts itself 1000 ms later while handler is non-null. handlerThread, handler and
 * running are public, and the caller sets them and posts the first tick. stop only tears them down
 * when running is true.
 */
package com.pelvilor.manythingviewer.Classes;

import android.os.Handler;
import android.os.HandlerThread;

public class PeriodicWorker
{
  public interface TickListener
  {
    void onTick();
  }

  private static final String TAG = PeriodicWorker.class.getSimpleName();
  private TickListener listener;
  public HandlerThread handlerThread;
  public Handler handler;
  public final Object lock = new Object();
  public volatile boolean running = false;

  public Runnable tickRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      // Holding the lock shared with stop means a tick never runs during teardown, and once stop
      // clears handler a pending tick returns without reposting.
      synchronized (lock)
      {
        if (handler != null)
        {
          new StringBuilder("Executing... ").append(Thread.currentThread().getId());
          if (listener != null)
          {
            listener.onTick();
          }
          handler.postDelayed(tickRunnable, 1000);
        }
      }
    }
  };

  public PeriodicWorker(TickListener listener)
  {
    this.listener = listener;
  }

  public final void stop()
  {
    synchronized (lock)
    {
      if (running)
      {
        if (handlerThread != null)
        {
          handlerThread.interrupt();
          handlerThread = null;
        }
        if (handler != null)
        {
          // Quitting the looper ends the thread's message loop, so ticks still queued are dropped.
          handler.getLooper().quit();
          handler = null;
        }
        running = false;
      }
    }
  }


}
