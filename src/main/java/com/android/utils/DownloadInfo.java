package com.android.utils;

/**
 * One zip to download and extract: its URL, the prefix put before each extracted entry name,
 * the preference key set once it is done (may be null) and the folder under the storage root.
 */
public class DownloadInfo {
	public final String url;
	public final String prefix;
	public final String preferenceKey;
	public final String folder;

	/**
	 * Fields are final and nothing is checked, so an instance never changes after it is built.
	 */
	public DownloadInfo(String url, String prefix, String preferenceKey, String folder) {
		this.url = url;
		this.prefix = prefix;
		this.preferenceKey = preferenceKey;
		this.folder = folder;
	}
}
