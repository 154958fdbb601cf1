// Stand-in for the week-view library variant (com.alamkanak.weekview), written from its callers: the view.
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Day columns (numberOfVisibleDays of them) by hour, under a header row of dates and beside a column
 * of hour labels. The events of every month that the columns touch come from the month-change
 * listener, once per month until notifyDatasetChanged() drops them. Dragging scrolls through the hours, a sideways
 * fling moves by numberOfVisibleDays days, and a tap calls the event-click listener (tap on a block)
 * or the empty-view-click listener (tap elsewhere in the grid).
 */
public class WeekView extends View {

    /** Month-change listener: the events of a month, month 0-based as in Calendar.MONTH. */
    public interface MonthChangeListener {
        List<WeekViewEvent> onMonthChange(int year, int month);
    }

    /** Event-click listener: the tapped event and its block on screen. */
    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    /** Empty-view-click listener: the day and time (to the minute) under the tap. */
    public interface EmptyViewClickListener {
        void onEmptyViewClicked(Calendar time);
    }

    private static final int DEFAULT_EVENT_COLOR = 0xFF59B1E6;

    private MonthChangeListener monthChangeListener;
    private EventClickListener eventClickListener;
    private EmptyViewClickListener emptyViewClickListener;
    private DateTimeInterpreter dateTimeInterpreter;

    private int numberOfVisibleDays = 7;
    private int firstDayOfWeek = Calendar.MONDAY;
    /** Midnight of the leftmost column. */
    private Calendar firstVisibleDay;
    /** Pixels of the hour grid scrolled up under the header. */
    private float hourScroll;

    /** Events of each month asked for, keyed by year * 12 + month. */
    private final Map<Integer, List<WeekViewEvent>> eventsByMonth = new HashMap<>();

    private final float hourHeight;
    private final float padding;
    private final Paint linePaint = new Paint();
    private final Paint headerBackgroundPaint = new Paint();
    private final Paint eventPaint = new Paint();
    private final TextPaint headerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint hourTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint eventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;

    /** A block as laid out on screen. */
    private static class EventRect {
        final WeekViewEvent event;
        final RectF rect;

        EventRect(WeekViewEvent event, RectF rect) {
            this.event = event;
            this.rect = rect;
        }
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        hourHeight = 50 * density;
        padding = 4 * density;

        linePaint.setColor(0xFFDDDDDD);
        headerBackgroundPaint.setColor(0xFFF2F2F2);
        headerTextPaint.setColor(0xFF333333);
        headerTextPaint.setTextSize(textSize);
        headerTextPaint.setTextAlign(Paint.Align.CENTER);
        hourTextPaint.setColor(0xFF333333);
        hourTextPaint.setTextSize(textSize);
        hourTextPaint.setTextAlign(Paint.Align.RIGHT);
        eventTextPaint.setColor(Color.WHITE);
        eventTextPaint.setTextSize(textSize);

        firstVisibleDay = Calendar.getInstance();
        toMidnight(firstVisibleDay);

        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setMonthChangeListener(MonthChangeListener monthChangeListener) {
        this.monthChangeListener = monthChangeListener;
    }

    public void setOnEventClickListener(EventClickListener eventClickListener) {
        this.eventClickListener = eventClickListener;
    }

    public void setEmptyViewClickListener(EmptyViewClickListener emptyViewClickListener) {
        this.emptyViewClickListener = emptyViewClickListener;
    }

    public void setDateTimeInterpreter(DateTimeInterpreter dateTimeInterpreter) {
        this.dateTimeInterpreter = dateTimeInterpreter;
        invalidate();
    }

    /** Typeface of the header row and of the hour labels. */
    public void setHeaderTypeface(Typeface typeface) {
        headerTextPaint.setTypeface(typeface);
        hourTextPaint.setTypeface(typeface);
        invalidate();
    }

    public void setEventTypeface(Typeface typeface) {
        eventTextPaint.setTypeface(typeface);
        invalidate();
    }

    /** With 7 visible days, goToDate shows the week starting on this day (Calendar.MONDAY...). */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public int getNumberOfVisibleDays() {
        return numberOfVisibleDays;
    }

    public void setNumberOfVisibleDays(int numberOfVisibleDays) {
        this.numberOfVisibleDays = numberOfVisibleDays;
        invalidate();
    }

    /** Refresh: drops the events, asks the listener again for the months shown, redraws. */
    public void notifyDatasetChanged() {
        eventsByMonth.clear();
        visibleEvents();
        invalidate();
    }

    /** Scrolls so that the given hour (0-23) is at the top of the grid, as far as the grid allows. */
    public void goToHour(int hour) {
        hourScroll = hour * hourHeight;
        clampScroll();
        invalidate();
    }

    /** Makes the date's day the leftmost column (with 7 days, the first day of its week). */
    public void goToDate(Calendar date) {
        Calendar day = (Calendar) date.clone();
        toMidnight(day);
        if (numberOfVisibleDays == 7) {
            while (day.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
                day.add(Calendar.DAY_OF_YEAR, -1);
            }
        }
        firstVisibleDay = day;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clampScroll();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clampScroll();
        float hourWidth = hourColumnWidth();
        float headerHeight = headerHeight();
        float columnWidth = columnWidth();

        canvas.drawColor(Color.WHITE);
        canvas.save();
        canvas.clipRect(0, headerHeight, getWidth(), getHeight());
        for (int hour = 0; hour < 24; hour++) {
            float y = headerHeight - hourScroll + hour * hourHeight;
            canvas.drawLine(hourWidth, y, getWidth(), y, linePaint);
            canvas.drawText(hourLabel(hour), hourWidth - padding, y + hourTextPaint.getTextSize(), hourTextPaint);
        }
        for (int i = 0; i < numberOfVisibleDays; i++) {
            float x = hourWidth + i * columnWidth;
            canvas.drawLine(x, headerHeight, x, getHeight(), linePaint);
        }
        for (EventRect eventRect : layoutEvents()) {
            RectF r = eventRect.rect;
            eventPaint.setColor(eventRect.event.color != 0 ? eventRect.event.color : DEFAULT_EVENT_COLOR);
            canvas.drawRect(r, eventPaint);
            if (eventRect.event.name != null) {
                canvas.save();
                canvas.clipRect(r);
                CharSequence name = TextUtils.ellipsize(eventRect.event.name, eventTextPaint, r.width() - 2 * padding, TextUtils.TruncateAt.END);
                canvas.drawText(name, 0, name.length(), r.left + padding, r.top + padding + eventTextPaint.getTextSize(), eventTextPaint);
                canvas.restore();
            }
        }
        canvas.restore();

        canvas.drawRect(0, 0, getWidth(), headerHeight, headerBackgroundPaint);
        for (int i = 0; i < numberOfVisibleDays; i++) {
            CharSequence label = TextUtils.ellipsize(dateLabel(day(i)), headerTextPaint, columnWidth - padding, TextUtils.TruncateAt.END);
            canvas.drawText(label, 0, label.length(), hourWidth + (i + 0.5f) * columnWidth, padding + headerTextPaint.getTextSize(), headerTextPaint);
        }
        canvas.drawLine(0, headerHeight, getWidth(), headerHeight, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            tap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            hourScroll += distanceY;
            clampScroll();
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                firstVisibleDay.add(Calendar.DAY_OF_YEAR, velocityX < 0 ? numberOfVisibleDays : -numberOfVisibleDays);
                invalidate();
            }
            return true;
        }
    };

    /** A tap in the grid: the topmost block under it, else the day and time under it. */
    private void tap(float x, float y) {
        if (x < hourColumnWidth() || y < headerHeight()) {
            return;
        }
        List<EventRect> eventRects = layoutEvents();
        for (int k = eventRects.size() - 1; k >= 0; k--) {
            EventRect eventRect = eventRects.get(k);
            if (eventRect.rect.contains(x, y)) {
                if (eventClickListener != null) {
                    eventClickListener.onEventClick(eventRect.event, eventRect.rect);
                }
                return;
            }
        }
        int minutes = (int) ((y - headerHeight() + hourScroll) / hourHeight * 60);
        if (emptyViewClickListener != null && minutes < 24 * 60) {
            int column = Math.min((int) ((x - hourColumnWidth()) / columnWidth()), numberOfVisibleDays - 1);
            Calendar time = day(column);
            time.set(Calendar.HOUR_OF_DAY, minutes / 60);
            time.set(Calendar.MINUTE, minutes % 60);
            emptyViewClickListener.onEmptyViewClicked(time);
        }
    }

    /**
     * The blocks of the visible days. In each day, events in start order take the leftmost lane free
     * at their start, and the column is shared equally between the lanes.
     */
    private List<EventRect> layoutEvents() {
        List<EventRect> eventRects = new ArrayList<>();
        List<WeekViewEvent> events = visibleEvents();
        float hourWidth = hourColumnWidth();
        float columnWidth = columnWidth();
        for (int i = 0; i < numberOfVisibleDays; i++) {
            Calendar dayStart = day(i);
            long from = dayStart.getTimeInMillis();
            long to = day(i + 1).getTimeInMillis();

            List<WeekViewEvent> dayEvents = new ArrayList<>();
            for (WeekViewEvent event : events) {
                if (event.getStartTime().getTimeInMillis() < to && event.getEndTime().getTimeInMillis() > from) {
                    dayEvents.add(event);
                }
            }
            dayEvents.sort((l, r) -> Long.compare(l.getStartTime().getTimeInMillis(), r.getStartTime().getTimeInMillis()));

            List<Long> laneEnds = new ArrayList<>();
            int[] lanes = new int[dayEvents.size()];
            for (int k = 0; k < dayEvents.size(); k++) {
                long start = dayEvents.get(k).getStartTime().getTimeInMillis();
                int lane = 0;
                while (lane < laneEnds.size() && laneEnds.get(lane) > start) {
                    lane++;
                }
                if (lane == laneEnds.size()) {
                    laneEnds.add(0L);
                }
                laneEnds.set(lane, dayEvents.get(k).getEndTime().getTimeInMillis());
                lanes[k] = lane;
            }

            float laneWidth = columnWidth / Math.max(1, laneEnds.size());
            for (int k = 0; k < dayEvents.size(); k++) {
                WeekViewEvent event = dayEvents.get(k);
                // Minutes from this day's midnight, cut to the day.
                int startMinute = event.getStartTime().getTimeInMillis() <= from ? 0 : event.getStartTime().get(Calendar.HOUR_OF_DAY) * 60 + event.getStartTime().get(Calendar.MINUTE);
                int endMinute = event.getEndTime().getTimeInMillis() >= to ? 24 * 60 : event.getEndTime().get(Calendar.HOUR_OF_DAY) * 60 + event.getEndTime().get(Calendar.MINUTE);
                float left = hourWidth + i * columnWidth + lanes[k] * laneWidth;
                eventRects.add(new EventRect(event, new RectF(left + 1, minuteY(startMinute), left + laneWidth - 1, minuteY(endMinute))));
            }
        }
        return eventRects;
    }

    /**
     * The events of every month that the visible days touch, asking the listener for months not yet
     * asked. An event that two months both return (same id and times) is kept once.
     */
    private List<WeekViewEvent> visibleEvents() {
        List<WeekViewEvent> events = new ArrayList<>();
        Calendar month = day(0);
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar lastDay = day(numberOfVisibleDays - 1);
        while (!month.after(lastDay)) {
            int key = month.get(Calendar.YEAR) * 12 + month.get(Calendar.MONTH);
            if (!eventsByMonth.containsKey(key)) {
                eventsByMonth.put(key, monthChangeListener != null
                        ? monthChangeListener.onMonthChange(month.get(Calendar.YEAR), month.get(Calendar.MONTH))
                        : new ArrayList<WeekViewEvent>());
            }
            for (WeekViewEvent event : eventsByMonth.get(key)) {
                if (!containsSameBlock(events, event)) {
                    events.add(event);
                }
            }
            month.add(Calendar.MONTH, 1);
        }
        return events;
    }

    private static boolean containsSameBlock(List<WeekViewEvent> events, WeekViewEvent event) {
        for (WeekViewEvent other : events) {
            if (other.getId() == event.getId() && other.getStartTime().getTimeInMillis() == event.getStartTime().getTimeInMillis()
                    && other.getEndTime().getTimeInMillis() == event.getEndTime().getTimeInMillis()) {
                return true;
            }
        }
        return false;
    }

    /** Midnight of the i-th column's day (a new Calendar). */
    private Calendar day(int i) {
        Calendar day = (Calendar) firstVisibleDay.clone();
        day.add(Calendar.DAY_OF_YEAR, i);
        return day;
    }

    private static void toMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private String dateLabel(Calendar day) {
        return dateTimeInterpreter != null ? dateTimeInterpreter.interpretDate(day)
                : String.format(Locale.getDefault(), "%1$ta %1$te/%1$tm", day);
    }

    private String hourLabel(int hour) {
        return dateTimeInterpreter != null ? dateTimeInterpreter.interpretTime(hour)
                : String.format(Locale.getDefault(), "%02d:00", hour);
    }

    private float minuteY(int minute) {
        return headerHeight() - hourScroll + minute * hourHeight / 60;
    }

    private float headerHeight() {
        return headerTextPaint.getFontSpacing() + 2 * padding;
    }

    private float hourColumnWidth() {
        float width = 0;
        for (int hour = 0; hour < 24; hour++) {
            width = Math.max(width, hourTextPaint.measureText(hourLabel(hour)));
        }
        return width + 2 * padding;
    }

    private float columnWidth() {
        return (getWidth() - hourColumnWidth()) / numberOfVisibleDays;
    }

    /** Keeps the 24 hours filling the grid once the view has a size. */
    private void clampScroll() {
        if (getHeight() > 0) {
            float max = Math.max(0, 24 * hourHeight - (getHeight() - headerHeight()));
            hourScroll = Math.min(Math.max(hourScroll, 0), max);
        }
    }
}
