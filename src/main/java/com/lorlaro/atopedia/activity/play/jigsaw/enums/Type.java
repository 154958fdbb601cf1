package com.lorlaro.atopedia.activity.play.jigsaw.enums;

/**
 * Enum containing all the piece types
 *
 */
public enum Type
{
	// Define every types of puzzle pieces (CORNER -> EDGE -> FULL)
	CORNER, EDGE, FULL
}
