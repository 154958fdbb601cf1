/*
 * Units of time, from hour to month, plus an unbounded INFINITE unit.
 */
package com.lorlaro.atopedia.core.data.treatment;

public enum DateUnit {
	
	/**
	 * Declaration order matters, because Duration and Frequency sort and hash by ordinal.
	 */
	HOUR,
	DAY,
	WEEK,
	MONTH,
	INFINITE
}
