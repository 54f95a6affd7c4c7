/*
 * Plain holder for one sample's buffer offset, size, microsecond timestamp and flags.
 */
package com.ralsato.ghostlens.media;

public final class FrameInfo {
	public int     offset;
	public int 	   size;
	public long    presentationTimeUs;
	public int     flags;
}
