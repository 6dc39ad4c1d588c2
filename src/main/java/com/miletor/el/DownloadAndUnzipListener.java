/*
 * Callbacks for download progress, download completion and unzip completion.
 */
package com.miletor.el;

public interface DownloadAndUnzipListener 
{
	public void progress(int progress);

	public void downloadedCompleted();

	public void unzippingCompleted();
}
