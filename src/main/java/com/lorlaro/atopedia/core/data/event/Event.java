/*
 * Records one dated event as a type string, a comment, up to three photo links and a map of values
 * whose display order comes from the keys list. Its id comes from the "PREFS_EVENTS_IDS"
 * preference counter. The end date is the start date plus a duration read from data, recomputed
 * whenever the start date or the data change. The text getters branch on the type to build
 * localized title, subtitle and detail through DateHelper, and pick an icon and short label the
 * same way. equals and hashCode use the id, while compareTo sorts by start date, then type.
 */
package com.lorlaro.atopedia.core.data.event;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.Duration;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event class
 * - unique id
 * - type
 * - comment
 * - start date
 * - end date
 * - url photos
 * - keys
 * - data
 */
public class Event implements Serializable, Comparable<Event> {
    static final long serialVersionUID = 2000143565L;
    private long id;
    private String type;
    private String comment;
    private Date startDate;
    private Date endDate;
    private String urlPhoto1;
    private String urlPhoto2;
    private String urlPhoto3;
    /**
     * Gives the order in which data entries are shown by getSubtitle and getDetail; getDetail
     * skips keys absent from data.
     */
    private List<String> keys;
    /**
     * Values by key. The duration key must hold a Duration; the getters expect shown text as
     * String values and a SCORAD score as an Integer.
     */
    private Map<String, Object> data;

    /* empty event singleton */
    private static Event instance;

    /**
     * Creates the collections so setKeys and setData can fill them. The id stays 0, and no end
     * date is set until a start date arrives.
     */
    public Event() {
        keys = new ArrayList<>();
        data = new HashMap<>();
    }

    /**
     * Returns one lazily created shared Event with only its id reset; its other fields carry over
     * between callers.
     */
    public static Event getEmpty(long id) {
        if (instance == null) {
            instance = new Event();
        }
        instance.setId(id);
        return instance;
    }

    /**
     * Takes the next id from the counter only for a non-empty type. It copies keys and data into
     * new collections, so both arguments must be non-null, then derives the end date from the
     * start date and the data.
     */
    public Event(String type, String comment, Date startDate, List<String> keys, Map<String, Object> data,
                 String urlPhoto1, String urlPhoto2, String urlPhoto3) {
        String strIds = AtopediaDataStore.getInstance().getPreference("PREFS_EVENTS_IDS");
        if (ValidationUtils.isNotEmpty(type)) {
            id = 1;
            if (ValidationUtils.isNotEmpty(strIds)) {
                id = Long.parseLong(strIds) + 1;
            }
            AtopediaDataStore.getInstance().savePreference("PREFS_EVENTS_IDS", id + "");
        }

        this.type = type;
        this.comment = comment;
        this.startDate = startDate;
        this.urlPhoto1 = urlPhoto1;
        this.urlPhoto2 = urlPhoto2;
        this.urlPhoto3 = urlPhoto3;
        this.keys = new ArrayList<>();
        this.keys.addAll(keys);
        this.data = new HashMap<>();
        this.data.putAll(data);
        endDate = null;
        computeEndDate();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Event && this.id == ((Event) o).getId();
    }

    @Override
    public int hashCode() {
        return (int) id;
    }

    @Override
    public int compareTo(Event o) {
        // Later start dates sort first, because the other event's date is compared against this
        // one; equal dates fall back to type, also in descending order. A null other gives 1.
        int ret = 1;
        if (o != null) {
            if (o.getStartDate() == null && startDate == null) {
                ret = 0;
            } else if (o.getStartDate() != null) {
                if (startDate == null) {
                    ret = 0;
                } else {
                    int resDate = o.getStartDate().compareTo(startDate);
                    if (resDate != 0) {
                        ret = resDate;
                    } else {
                        if (o.getType() == null && type == null) {
                            ret = 0;
                        } else if (o.getType() != null) {
                            ret = type == null ? 0 : o.getType().compareTo(type);
                        }
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder strEvent = new StringBuilder();
        strEvent.append("Event (").append(id).append(") ");
        strEvent.append("[type] ").append(type).append(" ");
        strEvent.append("[comment] ").append(comment).append(" ");
        strEvent.append("[period] ").append(DateHelper.formatDateRes(startDate, R.string.format_date_ddmmyyyyhhmm)).append(" ");
        strEvent.append(DateHelper.formatDateRes(endDate, R.string.format_date_ddmmyyyyhhmm)).append(" ");
        strEvent.append("[photos] ").append(urlPhoto1).append(" ").append(urlPhoto2).append(" ").append(urlPhoto3).append(" ");
        strEvent.append("[keys] ").append(keys).append(" ");
        // Only the data values are printed here; the order of their keys shows in the keys list
        // above.
        strEvent.append("[data] ").append(data.values()).append(" ");
        return strEvent.toString();
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
        // Keeps the end date in step with the new start date.
        computeEndDate();
    }

    public void setUrlPhoto1(String urlPhoto1) {
        this.urlPhoto1 = urlPhoto1;
    }

    public void setUrlPhoto2(String urlPhoto2) {
        this.urlPhoto2 = urlPhoto2;
    }

    public void setUrlPhoto3(String urlPhoto3) {
        this.urlPhoto3 = urlPhoto3;
    }

    public void setKeys(List<String> keys) {
        this.keys.clear();
        // Keys do not affect the end date, so nothing is recomputed here.
        this.keys.addAll(keys);
    }

    public void setData(Map<String, Object> data) {
        this.data.clear();
        this.data.putAll(data);
        // The duration may have changed with the data, so the end date is rebuilt. With no start
        // date yet this does nothing, and setStartDate computes the end date later.
        computeEndDate();
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getComment() {
        return comment;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getUrlPhoto1() {
        return urlPhoto1;
    }

    public String getUrlPhoto2() {
        return urlPhoto2;
    }

    public String getUrlPhoto3() {
        return urlPhoto3;
    }

    public List<String> getKeys() {
        return keys;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Adds the duration's value in its unit to the start date; a unit not listed leaves the end
     * equal to the start. Example: a 10:00 start with 2 HOUR ends at 12:00, and with 3 DAY ends at
     * 10:00 three days later.
     */
    private void computeEndDate() {
        // An event filled through its setters has no end date until it has a start date.
        if (startDate == null) {
            return;
        }
        Calendar cal = DateHelper.getCalendar();
        cal.setTime(startDate);
        // A value under this key that is not a Duration makes the cast throw ClassCastException.
        Duration rawDuration = (Duration) data.get("Dur\u00e9e de la crise");
        if (ValidationUtils.isNotEmpty(rawDuration)) {
            if (rawDuration.getUnit() == DateUnit.HOUR) {
                cal.add(Calendar.HOUR_OF_DAY, rawDuration.getValue());
            } else if (rawDuration.getUnit() == DateUnit.DAY) {
                cal.add(Calendar.DAY_OF_YEAR, rawDuration.getValue());
            } else if (rawDuration.getUnit() == DateUnit.WEEK) {
                cal.add(Calendar.WEEK_OF_YEAR, rawDuration.getValue());
            } else if (rawDuration.getUnit() == DateUnit.MONTH) {
                cal.add(Calendar.MONTH, rawDuration.getValue());
            }

        } else {
            // 1H default
            cal.add(Calendar.HOUR_OF_DAY, 1);
        }
        endDate = cal.getTime();
    }

    public String getTitle() {
        String title;
        // type must be non-null here and in getSubtitle, getIcon and getShortTitle, since each
        // calls equalsIgnoreCase on it.
        if (type.equalsIgnoreCase("Crise")) {
            String severity = (String) data.get("Degr\u00e9 de gravit\u00e9");
            title = DateHelper.getLocalizedString(type) + " " + DateHelper.getLocalizedString(severity);
        } else if (type.equalsIgnoreCase("Visite docteur")) {
            String doctorSpecialist = (String) data.get("Sp\u00e9cialit\u00e9");
            String visitType = DateHelper.getLocalizedString(type);
            // Keeps only the localized type's first word before the specialty, so the localized
            // text must contain a space or substring throws.
            title = String.format("%s %s", visitType.substring(0, visitType.indexOf(" ")),
                    DateHelper.getLocalizedString(doctorSpecialist));
        } else {
            title = DateHelper.getLocalizedString(type);
        }
        return title;
    }

    public String getSubtitle() {
        String subtitle;
        if (type.equalsIgnoreCase("SCORAD")) {
            // A SCORAD event reads its score as an Integer under the first key and shows the
            // localized key, " = " and the number; a value of 42 ends in "= 42".
            String key = keys.get(0);
            Integer value = (Integer) data.get(key);
            subtitle = String.format("%s = %d", DateHelper.getLocalizedString(key), value);
        } else if (type.equalsIgnoreCase("Crise")) {
            String symptoms = (String) data.get("Sympt\u00f4mes");
            subtitle = DateHelper.getLocalizedString(symptoms);
        } else if (type.equalsIgnoreCase("Visite docteur")) {
            subtitle = comment;
        } else if (!keys.isEmpty() && data.containsKey(keys.get(0))
                && data.get(keys.get(0)) instanceof String) {
                    String key = keys.get(0);
                    subtitle = DateHelper.getLocalizedString(
                            (String) data.get(key));
        } else {
            subtitle = comment;
        }
        return subtitle;
    }

    public String getDetail() {
        StringBuilder detail = new StringBuilder();
        // Builds one "key : value" entry per key found in data. String values are localized on
        // both sides, other values use toString, and a newline follows each entry except one for
        // the last key in the list.
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            if (data.containsKey(key)) {
                Object object = data.get(key);
                if (object instanceof String) {
                    AppUtils.logDebug("GETDETAIL if = " + DateHelper.getLocalizedString(key) + " : " + DateHelper.getLocalizedString((String) object));

                    detail.append(DateHelper.getLocalizedString(key) + " : ");
                    detail.append(DateHelper.getLocalizedString((String) object));
                } else {
                    AppUtils.logDebug("GETDETAIL else = " + DateHelper.getLocalizedString(key) + " : " + object.toString());
                    detail.append(DateHelper.getLocalizedString(key) + " : ");
                    detail.append(object.toString());
                }
                if (i < keys.size() - 1) {
                    detail.append("\n");
                }
            }
        }

        return detail.toString();
    }

    public int getIcon() {
        // Types without a branch here, including "Facteurs environnementaux", keep the visit icon.
        int icon = R.drawable.ic_calendar_visit;
        if (type.equalsIgnoreCase("Crise")) {
            icon = R.drawable.ic_calendar_crisis;
        } else if (type.equalsIgnoreCase("Visite docteur")) {
            icon = R.drawable.ic_calendar_visit;
        } else if (type.equalsIgnoreCase("Alimentation")) {
            icon = R.drawable.ic_calendar_food;
        } else if (type.equalsIgnoreCase("Autre")) {
            icon = R.drawable.ic_calendar_other;
        } else if (type.equalsIgnoreCase("SCORAD")) {
            icon = R.drawable.ic_calendar_scorad;
        }
        return icon;
    }

    public String getShortTitle() {
        // Maps each known type, ignoring case, to a short label; any other type gives null.
        return type.equalsIgnoreCase("Visite docteur") ? "Visite" :
                type.equalsIgnoreCase("Alimentation") ? "Alim." :
                        type.equalsIgnoreCase("Facteurs environnementaux") ? "Ext." :
                                type.equalsIgnoreCase("SCORAD") ? "SCORAD" :
                                        type.equalsIgnoreCase("Autre") ? "Autre" :
                                                type.equalsIgnoreCase("Crise") ? "Crise" : null;
    }
}
