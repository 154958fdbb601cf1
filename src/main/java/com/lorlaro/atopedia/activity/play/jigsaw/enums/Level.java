/*
 * Each level fixes a puzzle grid: BABY is 3 rows by 4 columns, 12 pieces, and KID is 4 by 6, 24
 * pieces; any string but "baby" parses as KID.
 */
package com.lorlaro.atopedia.activity.play.jigsaw.enums;

/**
 * Enum containing all the level 
 *
 */
public enum Level
{
	BABY, KID;
	
	public String toString() {
		if(this == BABY)
			return "baby";
		else
			return "kid";
	}
	public static Level getEnumFromString(String level) {
		if(level.equals("baby"))
			return BABY;
		else
			return KID;
	}
	public int numberOfPieces() {
		if(this == Level.BABY)
			return 12;
		else
			return 24;
	}
	public int getNumberOfRows() {
		if(this == Level.BABY)
			return 3;
		else
			return 4;
	}
	public int getNumberOfColomns() {
		if(this == Level.BABY)
			return 4;
		else
			return 6;
	}
}
