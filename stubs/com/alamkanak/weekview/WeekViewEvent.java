// Stand-in for the week-view library variant (com.alamkanak.weekview), written from its callers: one event block.
package com.alamkanak.weekview;

import java.util.Calendar;

/**
 * One block of the week view: an id, a name, start and end times, a colour and an object the caller
 * attaches to it. The calendars are kept as given, not copied.
 */
public class WeekViewEvent {

    final long id;
    final String name;
    final Calendar startTime;
    final Calendar endTime;
    int color;
    Object data;

    public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** Start time. */
    public Calendar getStartTime() {
        return startTime;
    }

    /** End time. */
    public Calendar getEndTime() {
        return endTime;
    }

    /** Id given to the constructor. */
    public long getId() {
        return id;
    }

    /** Attached object. */
    public Object getData() {
        return data;
    }

    /** Colour of the block (0 draws the view's default colour). */
    public void setColor(int color) {
        this.color = color;
    }

    /** Attaches an object. */
    public void setData(Object data) {
        this.data = data;
    }
}
