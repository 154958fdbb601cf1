/*
 * Maps each of three difficulties to a piece size and an offset, and converts to and from
 * lowercase names; any string other than "easy" or "medium" parses as HARD.
 */
package com.lorlaro.atopedia.activity.play.jigsaw.enums;

/**
 * Enum containing all the difficulty 
 *
 */
public enum Difficulty
{
	EASY, MEDIUM, HARD;
	
	public int pieceSize() {
		if(this == EASY)
			return 64;
		else if(this == MEDIUM)
			return 48;
		else return 32;
	}
	public int getOffset() {
		if (this == EASY)
			return 10;
		else if (this == MEDIUM)
			return 8;
		else
			return 5;
	}
	public String toString() {
		if(this == EASY)
			return "easy";
		else if(this == MEDIUM)
			return "medium";
		else
			return "hard";
	}
	/**
	 * diff must not be null, since equals is called on it.
	 */
	public static Difficulty getEnumFromString(String diff) {
		if(diff.equals("easy"))
			return EASY;
		else if(diff.equals("medium"))
			return MEDIUM;
		else
			return HARD;
	}
}
