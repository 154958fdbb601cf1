/*
 * Holds a person with birth date, photo and sorted lists of treatments and events, drawing its id
 * from the "PREFS_PERSONS_IDS" preference counter the same way Contact does. equals and hashCode
 * rest on the id, while compareTo orders by name. The treatment and event setters replace the
 * contents of the lists made by the three-argument constructor and re-sort them by the items' own
 * ordering. getClosestDateWithTreatments checks each treatment's days against today to find the
 * treatment day nearest to now, preferring coming days, together with the treatments falling on
 * it.
 */
package com.lorlaro.atopedia.core.data;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.data.treatment.Treatment;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PERSON class
 * - unique id
 * - name
 * - birth date
 * - url photo
 * - list treatment
 * - list event
 */
public class Person implements Serializable, Comparable<Person> {
    static final long serialVersionUID = 1000354687623L;
    private long id;
    private String name;
    private Date birthDate;
    private String urlPhoto;
    private List<Treatment> treatments;
    private List<Event> events;
    /* empty person singleton */
    private static Person instance;

    /**
     * Returns one lazily created shared Person with only its id overwritten; its lists stay null
     * because the no-argument constructor does not create them.
     */
    public static Person getEmpty(long id) {
        if (instance == null) {
            instance = new Person();
        }
        instance.setId(id);
        return instance;
    }

    public Person() {
    }

    /**
     * Takes the next id from the preference counter (stored value plus one, or 1 when nothing is
     * stored) only when the name is non-empty; an empty name leaves id 0. Both lists start empty
     * here.
     */
    public Person(String name, Date birthDate, String urlPhoto) {

        String strIds = AtopediaDataStore.getInstance().getPreference("PREFS_PERSONS_IDS");
        if (ValidationUtils.isNotEmpty(name)) {
            id = 1;
            if (ValidationUtils.isNotEmpty(strIds)) {
                id = Long.parseLong(strIds) + 1;
            }
            AtopediaDataStore.getInstance().savePreference("PREFS_PERSONS_IDS", id + "");
        }

        this.name = name;
        this.birthDate = birthDate;
        this.urlPhoto = urlPhoto;
        treatments = new ArrayList<>();
        events = new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Person && this.id == ((Person) o).getId();
    }

    @Override
    public int hashCode() {
        return (int) id;
    }

    @Override
    public int compareTo(Person o) {
        int ret = 1;
        if (o != null) {
            if (o.getName() == null && name == null) {
                ret = 0;
            } else if (o.getName() != null) {
                ret = name == null ? 0 : name.compareTo(o.getName());
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder strPerson = new StringBuilder();
        strPerson.append("Person (").append(id).append(") ");
        strPerson.append("[name] ").append(name).append(" ");
        strPerson.append("[birthdate] ").append(DateHelper.formatDateRes(birthDate, R.string.format_date_ddmmyyyy)).append(" ");
        strPerson.append("[image] ").append(urlPhoto).append(" ");
        strPerson.append("[treatments] ").append(treatments.size()).append(" ");
        strPerson.append("[events] ").append(events.size());
        return strPerson.toString();
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public void setUrlPhoto(String urlPhoto) { this.urlPhoto = urlPhoto; }

    /**
     * Clears and refills the existing list rather than keeping the given one, so the caller's list
     * is neither held nor sorted. Needs the list built by the three-argument constructor.
     */
    public void setTreatments(List<Treatment> treatments) {
        this.treatments.clear();
        if (ValidationUtils.isNotEmpty(treatments)) {
            this.treatments.addAll(treatments);
        }
        // Sorting uses Treatment's own ordering, so the list reads in that order after this call.
        Collections.sort(this.treatments);
    }

    public void setEvents(List<Event> events) {
        this.events.clear();
        if (ValidationUtils.isNotEmpty(events)) {
            this.events.addAll(events);
        }
        Collections.sort(this.events);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public String getUrlPhoto() {
        return urlPhoto;
    }

    public List<Treatment> getTreatments() {
        return treatments;
    }

    public List<Event> getEvents() {
        return events;
    }

    /**
     * The result holds at most one entry: the chosen date mapped to every treatment whose nearest
     * day is that date. With no treatments it is empty.
     */
    public Map<Date, List<Treatment>> getClosestDateWithTreatments() {
        Date closestDate = null;
        List<Treatment> closestList = new ArrayList<>();
        Map<Date, List<Treatment>> result = new HashMap<>();

        if (!treatments.isEmpty()) {
            Date dateNow = new Date();
            // Clearing the calendar drops the time fields, so dateCurrent is today at midnight and
            // matches a stored day only if that day is also at midnight. The Date getters give
            // years since 1900, a zero-based month and the day of month.
            Calendar c = DateHelper.getCalendar();
            c.clear();
            c.set(Calendar.YEAR, dateNow.getYear() + 1900);
            c.set(Calendar.MONTH, dateNow.getMonth());
            c.set(Calendar.DAY_OF_MONTH, dateNow.getDate());

            Date dateCurrent = c.getTime();
            for(Treatment treatment : treatments) {
                Date closest;
                List<Date> treatmentDates = new ArrayList<>();
                treatmentDates.addAll(treatment.getDays());
                // A treatment scheduled today takes today as its nearest day.
                if(treatmentDates.contains(dateCurrent)) {
                    closest = dateCurrent;

                } else {
                    // Otherwise today is slotted into a sorted copy of the days, and the day right
                    // after it is taken; when today sorts last, the latest past day is taken
                    // instead. Example: with today 10 March, days {5, 8 March} give 8 March, and
                    // days {12, 20 March} give 12 March.
                    treatmentDates.add(dateCurrent);
                    Collections.sort(treatmentDates);
                    int index = treatmentDates.indexOf(dateCurrent);
                    if (index == treatmentDates.size() - 1) {
                        closest = treatmentDates.get(index - 1);
                    } else {
                        closest = treatmentDates.get(index + 1);
                    }
                }
                if(!ValidationUtils.isNotEmpty(closestDate)) {
                    closestDate = closest;
                    closestList.add(treatment);
                } else if(closestDate.equals(closest)) {
                    closestList.add(treatment);
                } else if(closestDate.before(closest) && closestDate.before(dateCurrent)) {
                    closestList.clear();
                    closestDate = closest;
                    closestList.add(treatment);
                } else if ((closestDate.before(dateCurrent) || !closest.before(dateCurrent)) // a past day never wins over a coming one
                        && Math.abs(closestDate.getTime() - dateCurrent.getTime()) >
                        Math.abs(closest.getTime() - dateCurrent.getTime())) {
                    closestList.clear();
                    closestDate = closest;
                    closestList.add(treatment);
                }
            }

            result.put(closestDate, closestList);
        }
        return result;
    }
}
