/*
 * Names the two screen orientations, landscape and portrait, as constants.
 */
package com.lorlaro.atopedia.core.data.global;

public enum OrientationType {
	
	LANDSCAPE,
	PORTRAIT
}
