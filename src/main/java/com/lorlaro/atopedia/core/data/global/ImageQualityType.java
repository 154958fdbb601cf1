/*
 * Lists three image quality choices, named like Android density buckets.
 */
package com.lorlaro.atopedia.core.data.global;

public enum ImageQualityType {
	
	MDPI,
	XHDPI,
	XXHDPI
}
