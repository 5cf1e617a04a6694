/*
 * Stand-in for the old Sun JPEG codec (com.sun.image.codec.jpeg), which is gone from the JDK.
 * Holds the quality that JPEGImageEncoder hands to javax.imageio.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
	float quality = 0.75f;

	/**
	 * @param quality 0.0 - 1.0
	 * @param forceBaseline baseline JPEG is what javax.imageio writes
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
