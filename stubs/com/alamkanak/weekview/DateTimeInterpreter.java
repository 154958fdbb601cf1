// Stand-in for the week-view library variant (com.alamkanak.weekview), written from its callers: date/time interpreter.
package com.alamkanak.weekview;

import java.util.Calendar;

/** Gives the week view the texts of its labels. */
public interface DateTimeInterpreter {

    /** Header label of a day column (the calendar is that day at midnight). */
    String interpretDate(Calendar date);

    /** Label of an hour row, hour 0 to 23. */
    String interpretTime(int hour);
}
