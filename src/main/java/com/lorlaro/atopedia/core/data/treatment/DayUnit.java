/*
 * Times of day that a Frequency can cover; its subtitle lists them in this order.
 */
package com.lorlaro.atopedia.core.data.treatment;

public enum DayUnit {
	
	MORNING,
	NOON,
	EVENING
}
