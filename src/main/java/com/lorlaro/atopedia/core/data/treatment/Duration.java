/*
 * Pairs a DateUnit with a count to describe how long something lasts. Equality, hashing and
 * ordering all use just those two fields, and getTitle turns them into a localized label through
 * the application context's resources.
 */
package com.lorlaro.atopedia.core.data.treatment;

import android.content.Context;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.util.DateHelper;

import java.io.Serializable;

public class Duration implements Serializable, Comparable<Duration> {

	/**
	 * Generated serial version UID
	 */
	static final long serialVersionUID = 100047675453324L;

	private DateUnit unit;
	private int value;
	
	public Duration(DateUnit unit, int value) {
		this.unit = unit;
		this.value = value;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		
		if (o != null && o instanceof Duration) {
			Duration d = (Duration) o;
			equals = (this.unit == d.getUnit() && this.value == d.getValue());
		}
		
		return equals;
    }
	
	@Override
    public int hashCode() {
        // Example: DAY (ordinal 1) with value 3 gives 1003; codes stay distinct while values lie
        // in 0 to 999.
        return (1000 * this.unit.ordinal()) + this.value;
    }
	
	@Override
	public int compareTo(Duration d) {
		// Orders by unit ordinal first, then by value, so 30 DAY sorts before 1 WEEK; a null
		// argument leaves the result at 1.
		int compare = 1;
		
		if (d != null) {
			if (d.getUnit() == null && this.unit == null) {
				compare = 0;
			}
			else if (d.getUnit() != null) {
				if (this.unit == null) {
					compare = 0;
				}
				else {
					if(this.unit == d.getUnit()) {
						if (this.value == d.getValue()) {
							compare = 0;
						}
						else {
							compare = (this.value <= d.getValue()) ? -1 : 1;
						}
					}
					else {
						compare = (this.unit.ordinal() <= d.getUnit().ordinal()) ? -1 : 1;
					}
				}
			}
		}
		
		return compare;
	}
	
	/**
	 * Overload display
	 */
	@Override
	public String toString() {
		return this.getTitle();
	}
	
	// GETTERS
	
	public DateUnit getUnit() {
		return this.unit;
	}
	
	public int getValue() {
		return this.value;
	}
	
	public String getTitle() {
		Context context = AtopediaApplication.getContext();
		// Starts from the hour plural, so a null unit is labelled as hours.
		int titleResource = R.plurals.unit_hour;

		if (this.unit == DateUnit.HOUR) {
			titleResource = R.plurals.unit_hour;
		}
		else if (this.unit == DateUnit.DAY) {
			titleResource = R.plurals.unit_day;
		}
		else if (this.unit == DateUnit.WEEK) {
			titleResource = R.plurals.unit_week;
		}
		else if (this.unit == DateUnit.MONTH) {
			titleResource = R.plurals.unit_month;
		}
		else if (this.unit == DateUnit.INFINITE) {
			titleResource = R.string.unit_infinite;
		}
		
		String title;
		// INFINITE uses a plain string, not a plural; value 0 shows it unchanged, and any other
		// value passes it through DateHelper.capitalizeAfterDots.
		if (this.unit == DateUnit.INFINITE) {
			if (this.value == 0) {
				title = context.getResources().getString(titleResource);
			}
			else {
				title = DateHelper.capitalizeAfterDots(context.getResources().getString(titleResource));
			}
		}
		else if (this.value == 0) {
			// A value of 0 shows an ellipsis and the plural chosen for quantity 2 instead of a
			// number; otherwise, e.g. DAY 3, the count comes first, followed by the plural form
			// chosen for 3.
			title = " ... " + context.getResources().getQuantityString(titleResource, 2);
		}
		else {
			title = this.value + " " + context.getResources().getQuantityString(titleResource, this.value);
		}
		
		return title;
	}
}
