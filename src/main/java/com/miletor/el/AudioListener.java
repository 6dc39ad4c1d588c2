/*
 * Interface with one method, isPlaying, that returns a boolean supplied by implementers.
 */
package com.miletor.el;

public interface AudioListener {
	boolean isPlaying();
}
