/*
 * Drives a repeating task through a Handler on the main looper. The tick runnable runs the task,
 * then reposts itself 500 ms later, and stop() removes any pending tick.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop(). The first run
 * comes right after start(); starting a running blinker changes nothing.
 */
public class Blinker {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	/**
	 * Only start() reads this flag; tick never checks it, so stopping relies entirely on
	 * removeCallbacks.
	 */
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// Reposts after the task returns, so the gap is 500 ms plus the task's run time, and a
			// task that throws ends the cycle.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public Blinker(Runnable task) {
		this.task = task;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
