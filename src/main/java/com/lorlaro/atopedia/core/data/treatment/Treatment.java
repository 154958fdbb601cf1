/*
 * Models one treatment plan: what is taken (name, comment, and type and form indexes into
 * AppSettings.treatments), when it starts, how long it lasts and how often it repeats. The end
 * date is derived from the start date and Duration, and the list of intake dates from the start
 * date, end date and Frequency. The full constructor and the start date, duration and frequency
 * setters recompute both values, end date first, because the day walk stops at it. getClosestDate
 * picks the date to show from that sorted list, and getTitle and getIcon map the type and form
 * indexes to labels and drawables.
 */
package com.lorlaro.atopedia.core.data.treatment;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AppSettings;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class Treatment implements Serializable, Comparable<Treatment> {
	
	/**
	 * Generated serial ID
	 */
	static final long serialVersionUID = 1000696753454L;
	
	/**
	 * Used by equals, hashCode and getNotificationId; it stays 0 when the full constructor gets an
	 * empty name.
	 */
	private long id;
	
	private String name;
	private String comment;
	/**
	 * Outer index into AppSettings.treatments for getTitle and the first selector in getIcon;
	 * treatmentForm indexes the inner array.
	 */
	private int treatmentType;
	private int treatmentForm;

	private Date startDate;
	private Duration duration;
	private Date endDate;
	private Frequency frequency;
	private boolean reminder;
	/**
	 * Rebuilt in place by updateDays; getDays hands out this same list, so anyone holding it sees
	 * each rebuild.
	 */
	private List<Date> days;
	
	/**
	 * One object shared by every getEmpty call.
	 */
	private static Treatment emptyTreatment;
	
	/**
	 * Empty constructor: the setters fill the end date and the days once their inputs are set.
	 */
	public Treatment() {
		// The list must exist before any setter runs, since updateDays clears it first.
		this.days = new ArrayList<Date>();
	}

	/**
	 * Full constructor
	 * 
	 * @param name
	 * @param comment
	 * @param treatmentType
	 * @param treatmentForm
	 * @param startDate
	 * @param duration
	 * @param frequency
	 * @param reminder
	 */
	public Treatment(String name, String comment, int treatmentType, int treatmentForm, Date startDate, Duration duration, Frequency frequency, boolean reminder) {
		// Set identifier
		String strIds = AtopediaDataStore.getInstance().getPreference("PREFS_TREATMENTS_IDS");
		// Ids come from a counter kept in the PREFS_TREATMENTS_IDS preference: a stored "4" gives
		// id 5 and stores "5". An empty name skips this, which leaves the id at 0 and the counter
		// unchanged.
		if (ValidationUtils.isNotEmpty(name)) {
			this.id = (ValidationUtils.isNotEmpty(strIds)) ? Long.parseLong(strIds) + 1 : 1;
			AtopediaDataStore.getInstance().savePreference("PREFS_TREATMENTS_IDS", "" + this.id);
		}
		
		this.name = name;
		this.comment = comment;
		this.treatmentType = treatmentType;
		this.treatmentForm = treatmentForm;
		this.reminder = reminder;
		this.startDate = startDate;

		this.duration = duration;
		// The end date is calculated only from startDate and duration. Frequency does not matter here
		this.endDate = null;
		// Leaves the end date null when the start date or the duration is null, because
		// updateEndDate then returns early.
		this.updateEndDate();
		
		// Now, the days are dependent from all information, so we initialize and calculate here
		this.frequency = frequency;
		this.days = new ArrayList<Date>();
		this.updateDays();
	}
	
	public static Treatment getEmpty(long id) {
		// The object is created on the first call only; each later call resets the id of that same
		// object, so an earlier caller's instance changes id too.
		if (emptyTreatment == null) {
			emptyTreatment = new Treatment();
		}
		
		emptyTreatment.setId(id);
		
		return emptyTreatment;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		
		if (o != null && o instanceof Treatment) {
			Treatment t = (Treatment) o;
			// Identity is the id alone, so two treatments with id 0 are equal whatever their other
			// fields hold.
			equals = (this.id == t.getId());
		}
		
		return equals;
    }
    
	@Override
	public int hashCode() {
        return (int) this.id;
    }
	
	@Override
	public int compareTo(Treatment t) {
		// Sorts the latest end date first, because the argument's end date is compared against
		// this one; an end in March sorts before one in January. Ties fall back to the start date,
		// then the name, both in the same descending way.
		int compare = 1;
		
		if (t != null) {
			if (t.getEndDate() == null && this.endDate == null) {
				compare = 0;
			}
			else if (t.getEndDate() != null) {
				if (this.endDate == null) {
					compare = 0;
				}
				else {
					compare = t.getEndDate().compareTo(this.endDate);
					if (compare == 0) {
						compare = t.getStartDate().compareTo(this.startDate);
						if (compare == 0) {
							if (t.getName() == null && this.name == null) {
								compare = 0;
							}
							else if (t.getName() != null) {
								compare = (this.name == null) ? 0 : t.getName().compareTo(this.name);
							}
							else {
								compare = 1;
							}
						}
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
		StringBuilder b = new StringBuilder();
		
		b.append("Treatment (").append(this.id).append(") ");
		b.append("[name] ").append(this.name).append(" ");
		b.append("[comment] ").append(this.comment).append(" ");
		b.append("[treatment] ").append(this.treatmentType).append(" ").append(this.treatmentForm).append(" ");
		b.append("[period] ").append(DateHelper.formatDateRes(this.startDate, R.string.format_date_ddmmyyyyhhmm)).append(" ");
		b.append(DateHelper.formatDateRes(this.endDate, R.string.format_date_ddmmyyyyhhmm)).append(" ");
		b.append(this.duration.getTitle()).append(" ");
		b.append("[frequency] ").append(this.frequency.getTitle()).append(" ").append(this.frequency.getSubtitle()).append(" ");
		b.append("[reminder] ").append(this.reminder).append(" ");
		b.append("[days] ").append(this.days.toString());
		
		return b.toString();
	}

	/** 
	 * SETTERS
	 */
	
	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public void setTreatmentType(int treatmentType) {
		this.treatmentType = treatmentType;
	}
	
	public void setTreatmentForm(int treatmentForm) {
		this.treatmentForm = treatmentForm;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
		// Update days list each time it is modified
		this.updateEndDate();
		// updateDays reads the end date, so it has to run after updateEndDate.
		this.updateDays();
	}
	
	public void setDuration(Duration duration) {
		this.duration = duration;
		
		// Update days list each time it is modified
		this.updateEndDate();
		this.updateDays();
	}
	
	public void setFrequency(Frequency frequency) {
		// The end date does not depend on frequency, so this setter rebuilds only the days.
		this.frequency = frequency;
		
		// Update days list each time it is modified
		this.updateDays();
	}
	
	public void setReminder(boolean reminder) {
		this.reminder = reminder;
	}

	
	/** 
	 * GETTERS
	 */
	
	public long getId() {
		return this.id;
	}
	
	public int getNotificationId() {
        // The long id is narrowed to int and then offset by 123, so id 5 gives 128.
        return (int) this.getId() + 123;
    }
	
	public String getName() {
		return this.name;
	}
	
	public String getComment() {
		return this.comment;
	}
	
	public int getTreatmentType() {
		return this.treatmentType;
	}
	
	public int getTreatmentForm() {
		return this.treatmentForm;
	}
	
	public Date getStartDate() {
		return this.startDate;
	}
	
	public Duration getDuration() {
		return this.duration;
	}
	
	public Date getEndDate() {
		return this.endDate;
	}
	
	public Frequency getFrequency() {
		return this.frequency;
	}
	
	public boolean isReminder() {
		return this.reminder;
	}

	public List<Date> getDays() {
		return this.days;
	}
	
	/**
	 * Get end date from start date and duration
	 */
	private void updateEndDate() {
		// Without both inputs the end date keeps its previous value.
		if (this.startDate == null || this.duration == null) {
			return;
		}
		Calendar calendar = DateHelper.getCalendar();
		calendar.setTime(this.startDate);
		
		// Each unit adds its count to the start and then steps back one minute, so a start of 1
		// March 08:00 with 7 days ends 8 March 07:59. An HOUR duration matches no branch, so the
		// end equals the start.
		if (this.duration.getUnit() == DateUnit.DAY) {
			calendar.add(Calendar.DAY_OF_YEAR, this.duration.getValue());
			calendar.add(Calendar.MINUTE, -1);
		}
		else if (this.duration.getUnit() == DateUnit.WEEK) {
			calendar.add(Calendar.WEEK_OF_YEAR, this.duration.getValue());
			calendar.add(Calendar.MINUTE, -1);
		}
		else if (this.duration.getUnit() == DateUnit.MONTH) {
			calendar.add(Calendar.MONTH, this.duration.getValue());
			calendar.add(Calendar.MINUTE, -1);
		}
		else if (this.duration.getUnit() == DateUnit.INFINITE) {
			// Set to 5 years
			calendar.add(Calendar.YEAR, 5);
			calendar.add(Calendar.MINUTE, -1);
		}
		
		this.endDate = calendar.getTime();
	}
	
	/**
	 * Compute treatment regarding start and end date and given frequency
	 */
	public void updateDays() {
		// Cleared first, so a missing input leaves an empty list instead of stale dates.
		this.days.clear();
		if (this.startDate == null || this.endDate == null || this.frequency == null) {
			return;
		}
		
		Calendar calendar = DateHelper.getCalendar();
		calendar.clear();
		calendar.setTime(this.startDate);
		// The start date itself is always the first entry.
		Date current = calendar.getTime();
		
		do {
			this.days.add(current);
			
			// An HOUR frequency advances one day per entry whatever its value.
			if (this.frequency.getUnit() == DateUnit.HOUR) {
				// DAY mode for hours here
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			else if (this.frequency.getUnit() == DateUnit.DAY) {
				calendar.add(Calendar.DAY_OF_YEAR, this.frequency.getValue());
			}
			else if (this.frequency.getUnit() == DateUnit.WEEK) {
				calendar.add(Calendar.WEEK_OF_YEAR, this.frequency.getValue());
			}
			else if (this.frequency.getUnit() == DateUnit.MONTH) {
				calendar.add(Calendar.MONTH, this.frequency.getValue());
			}
			
			current = calendar.getTime();
			// A frequency that does not move the date forward (value 0 or less, INFINITE or no
			// unit) keeps only the start day.
		} while (current.after(this.days.get(this.days.size() - 1)) && (current.before(this.endDate) || current.equals(this.endDate)));

		// Dates are added in ascending order already; getClosestDate relies on that order.
		Collections.sort(this.days);
	}
	
	/**
	 * Utility to get next date or finish date
	 * 
	 * @return
	 */
	public Date getClosestDate() {
        Date nearestDay = null;
        
        if (this.getDays().isEmpty()) {
            return null;
        }
        else {
            Date now = new Date();
            
            Calendar calendar = DateHelper.getCalendar();
            calendar.clear();
            // Builds today's midnight from the Date getters (year offset 1900, zero-based month);
            // clear() has already zeroed the time fields.
            calendar.set(Calendar.YEAR, now.getYear() + 1900);
            calendar.set(Calendar.MONTH, now.getMonth());
            calendar.set(Calendar.DAY_OF_MONTH, now.getDate());
            
            Date ref = calendar.getTime();
            
            // Works on a copy, so this method leaves the stored list unchanged.
            List<Date> list = new ArrayList<Date>();
            list.addAll(this.getDays());
            
            // contains relies on Date.equals, an exact millisecond match, so a listed date counts
            // as today only when it falls exactly at midnight, for example when the start time was
            // 00:00.
            if (list.contains(ref)) {
                // One day listed today !
                nearestDay = ref;
            }
            else {
                // Not listed today, check regarding next event
                if (ref.after(list.get(list.size() - 1))) {
                    // Ended
                    nearestDay = list.get(list.size() - 1);
                }
                else if (ref.before(list.get(0))) {
                    // Not started
                    nearestDay = list.get(0);
                }
                else {
                    // Currently active routine
                    for (Date day : list) {
                        // The list is ascending, so the first date after today's midnight is the
                        // next one, and a date later today qualifies. Here ref lies strictly
                        // between the first and last dates, so a match always exists.
                        if (ref.before(day)) {
                        	nearestDay = day;
                        	break;
                        }
                    }
                }
            }
        }
        
        return nearestDay;
	}
	
	/**
	 * Calculate name for the treatment
	 * 
	 * @return
	 */
	public String getTitle() {
		StringBuilder builder = new StringBuilder();
		
		// Add treatment form label first
		JSONArray treatments = AppSettings.treatments;
		// Reads the label at treatments[treatmentType][treatmentForm] and skips it when either
		// index is out of range; type 1, form 4 reads the fifth entry of the second inner array.
		if (ValidationUtils.isNotEmpty(treatments) && this.treatmentType >= 0 && this.treatmentType < treatments.length()) {
			JSONArray types = treatments.optJSONArray(this.treatmentType);
			
			if (this.treatmentForm >= 0 && this.treatmentForm < types.length()) {
				builder.append(DateHelper.getLocalizedString(types.optString(this.treatmentForm)));
			}
		}
		
		// Add custom name
		if (ValidationUtils.isNotEmpty(this.name)) {
			// The space is added even when no label was found, so a title with only a name starts
			// with a space.
			builder.append(" ");
			builder.append(this.name);
		}
		
		return builder.toString();
	}
	
	/**
	 * Get subtitle for treatment
	 * 
	 * @return
	 */
	public String getSubtitle() {
		return this.comment;
	}
	
	/**
	 * Get icon
	 * 
	 * @return
	 */
	public int getIcon() {
		// Any type or form not matched below keeps this default drawable.
		int icon = R.drawable.ic_treatment_default;
		// Forms are read per type: type 0 with form 16 gives ic_treatment_gouttes, while type 1
		// with form 9 gives ic_treatment_seringue.
		if (this.treatmentType == 0) {
			if (this.treatmentForm <= 2 || this.treatmentForm == 4 || this.treatmentForm == 5 || this.treatmentForm == 12 || this.treatmentForm == 23 || this.treatmentForm == 24) {
				icon = R.drawable.ic_treatment_creme;
			}
			else if (this.treatmentForm == 3 || this.treatmentForm == 16) {
				icon = R.drawable.ic_treatment_gouttes;
			}
			else if ((this.treatmentForm >= 6 && this.treatmentForm <= 10) || this.treatmentForm == 18 || this.treatmentForm == 19 || this.treatmentForm == 22 || this.treatmentForm == 11 || this.treatmentForm == 17) { 
				icon = R.drawable.ic_treatment_sirop;
			}
			else if (this.treatmentForm == 13) {
				icon = R.drawable.ic_treatment_ovules;
			}
			else if (this.treatmentForm == 14) {
				icon = R.drawable.ic_treatment_patch;
			}
			else if (this.treatmentForm == 20) {
				icon = R.drawable.ic_treatment_stick;
			}
			else if (this.treatmentForm == 21) {
				icon = R.drawable.ic_treatment_spray;
			}
		}
		else if(this.treatmentType == 1){
			if (this.treatmentForm == 0) {
				icon = R.drawable.ic_treatment_ampoule;
			}
			else if (this.treatmentForm > 0 && this.treatmentForm <= 3) {
				icon = R.drawable.ic_treatment_cachets;
			}
			else if (this.treatmentForm == 4) {
				icon = R.drawable.ic_treatment_gellules;
			}
			else if (this.treatmentForm == 5 || this.treatmentForm == 6 || this.treatmentForm == 9 || this.treatmentForm == 10) {
				icon = R.drawable.ic_treatment_seringue;
			}
			else if (this.treatmentForm == 7 || this.treatmentForm == 8) {
				icon = R.drawable.ic_treatment_sirop;
			}
			else if (this.treatmentForm == 11) {
				icon = R.drawable.ic_treatment_suppositoire;
			}
			else if (this.treatmentForm == 12) {
				icon = R.drawable.ic_treatment_tablette;
			}
		}
		
		return icon;
	}
}
