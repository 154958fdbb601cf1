/*
 * Describes how often a treatment repeats: a DateUnit step with a count, optionally narrowed to
 * times of day through a set of DayUnit values. Equality, hashing and ordering look at unit and
 * value only. getTitle and getSubtitle build localized labels from the application context's
 * string and plural resources.
 */
package com.lorlaro.atopedia.core.data.treatment;

import android.content.Context;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class Frequency implements Serializable, Comparable<Frequency> {

	/**
	 * Generated serial version UID
	 */
	static final long serialVersionUID = 10005129867845L;
	
	private DateUnit unit;
	private int value;
	
	/**
	 * Times of day, set only by the EnumSet constructor; with the other constructors it stays null
	 * and getSubtitle returns null.
	 */
	private EnumSet<DayUnit> multiple;
	
	/**
	 * Empty constructor
	 */
	public Frequency() {
		
	}
	
	public Frequency(DateUnit unit, int value) {
		this.unit = unit;
		this.value = value;
	}
	
	/**
	 * Constructor for multiple day frequency
	 * Quantity is set to 1 automatically
	 * 
	 * @param multiple
	 */
	public Frequency(EnumSet<DayUnit> multiple) {
		// A times-of-day frequency always steps one day, so Treatment.updateDays lists one date
		// per day for it.
		this.unit = DateUnit.DAY;
		this.value = 1;
		this.multiple = multiple;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		
		if (o != null && o instanceof Frequency) {
			Frequency d = (Frequency) o;
			// The multiple set is not compared, so DAY 1 with morning only equals DAY 1 with
			// evening only.
			equals = (this.unit == d.getUnit() && this.value == d.getValue());
		}
		
		return equals;
    }
	
	@Override
    public int hashCode() {
        // Same formula as Duration: WEEK (ordinal 2) with value 2 gives 2002.
        return (1000 * this.unit.ordinal()) + this.value;
    }
	
	@Override
	public int compareTo(Frequency d) {
		// Sorts like Duration, by unit ordinal and then by value, so HOUR 8 comes before DAY 1.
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
	 * GETTERS
	 */
	
	public DateUnit getUnit() {
		return this.unit;
	}
	
	public int getValue() {
		return this.value;
	}
	
	public EnumSet<DayUnit> getMultiple() {
		return this.multiple;
	}
	
	public String getTitle() {
		Context context = AtopediaApplication.getContext();
		
		// These defaults also serve a null or INFINITE unit, which are therefore labelled as days.
		int titleResource = R.string.frequency_custom_day;
		int unitResource = R.plurals.unit_day;
		
		if (this.unit == DateUnit.HOUR) {
			titleResource = R.string.frequency_custom_hour;
			unitResource = R.plurals.unit_hour;
		}
		else if (this.unit == DateUnit.DAY) {
			titleResource = R.string.frequency_custom_day;
			unitResource = R.plurals.unit_day;
		}
		else if (this.unit == DateUnit.WEEK) {
			titleResource = R.string.frequency_custom_week;
			unitResource = R.plurals.unit_week;
		}
		else if (this.unit == DateUnit.MONTH) {
			titleResource = R.string.frequency_custom_month;
			unitResource = R.plurals.unit_month;
		}
		
		String title;
		// Values 0 and 1 show no number and use the plural for quantity 2, and 0 adds an ellipsis;
		// WEEK 3 yields the custom-week prefix, then 3, then the week form for 3.
		if (this.value == 0) {
			title = context.getString(titleResource) + " ... " + context.getResources().getQuantityString(unitResource, 2);
		}
		else if (this.value == 1) {
			title = context.getString(titleResource) + " " + context.getResources().getQuantityString(unitResource, 2);
		}
		else {
			title = context.getString(titleResource) + " " + this.value + " " + context.getResources().getQuantityString(unitResource, this.value);
		}
		
		return title;
	}
	
	public String getSubtitle() {
		String subtitle = null;
		Context context = AtopediaApplication.getContext();
		
		// Only a non-null, non-empty set yields text; otherwise the result stays null.
		if (ValidationUtils.isNotEmpty(multiple) && !multiple.isEmpty()) {
			List<String> list = new ArrayList<String>();
			// Labels are collected in the fixed morning, noon, evening order.
			if (multiple.contains(DayUnit.MORNING)) {
				list.add(context.getString(R.string.unit_morning));
			}
			if (multiple.contains(DayUnit.NOON)) {
				list.add(context.getString(R.string.unit_noon));
			}
			if (multiple.contains(DayUnit.EVENING)) {
				list.add(context.getString(R.string.unit_evening));
			}
			
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				// Two or more labels have the last one joined by the localized "and" and the
				// earlier ones by commas, giving "A, B and C"; a single label stands alone.
				if (i != 0 && i == list.size() - 1) {
					b.append(" " + context.getString(R.string.and) + " ");
				}
				else if (i != 0) {
					b.append(", ");
				}
				b.append(list.get(i));
			}
			
			subtitle = b.toString();
		}
		
		return subtitle;
	}
}
