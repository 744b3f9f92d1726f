package com.pelvilor.autostart;

import android.content.res.Resources;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility functions for manual testing.
 */

public class MemoryStressTester {
	private static final String TAG = MemoryStressTester.class.getSimpleName();
    /**
     * Read when the class is first loaded, so the application context must already exist by then.
     */
    private static Resources resources = PelvilorApplication.getAppContext().getResources();
	private static List allocations = new ArrayList();
	private static volatile boolean stopRequested;
	private static volatile Thread memAllocateThread;

	public static void startMemoryStress() {

		// Manually increase memory usage for
		// immediate OOM crash test purposes.
		if (resources.getBoolean(R.bool.force_crash_increase_memory_usage_enabled)) {
            // Cleared here so that a start after a stop runs again.
            stopRequested = false;

            final Thread mem_allocate_thread = new Thread(new Runnable() {
				@Override
				public final void run() {
					while (true) {
						if (stopRequested || memAllocateThread != Thread.currentThread()) {
							break;
						}

						try {
							// About 1 MB every 250 ms, roughly 4 MB per second. The static list
							// keeps every block reachable, even after a stop.
							synchronized (allocations) {
								allocations.add(new byte[1000000]);
							}
							Thread.sleep(250);
						} catch (InterruptedException ie) {
							// An interrupted sleep only shortens the pause.
						}
					}
				}
			});
            memAllocateThread = mem_allocate_thread;
            mem_allocate_thread.start();
		}

	}

	public static void stopMemoryStress() {
		stopRequested = true;
	}

	public static boolean isAudioUnmuted(String cfg_cmd) {
		// Matches only this exact text with no spaces, so "\"MuteAudio\": false" returns false. A
		// null cfg_cmd throws NullPointerException.
		return cfg_cmd.indexOf("\"MuteAudio\":false") != -1;
	}

}
