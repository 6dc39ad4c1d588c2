package com.android.utils;

/**
 * Result of FileUtils.downloadFile, called once on the main thread.
 */
public interface DownloadCompleteListener {
	/**
	 * Runs only after the file is complete at the target.
	 */
	public void success();

	public void exception(Exception e);
}
