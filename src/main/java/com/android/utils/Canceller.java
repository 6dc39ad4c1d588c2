package com.android.utils;

/**
 * Cancel flag set on the UI thread and read by a background task.
 */
public class Canceller {
	/**
	 * Volatile so the background thread sees the UI thread's write without locking.
	 */
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCanclled() {
		return cancelled;
	}
}
