/*
 * Shows a vertically scrolling month calendar whose rows are 6 by 7 day grids, marks days that
 * have events with an icon, and shows a horizontal strip of the day's events when that icon is
 * tapped. MonthAdapter serves seven months centred on its month at position 3. Each bind fetches
 * that month's events through loadEvents into the small eventsByMonth cache, then fillGrid paints
 * the cells and stores matching events on each icon. When scrolling stops, the adapter is
 * recentred on the first visible month. The popup is added and removed as a child, and having a
 * parent means it is showing.
 */
package com.lorlaro.atopedia.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.data.global.FontType;
import com.lorlaro.atopedia.core.data.treatment.Treatment;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EQCalendarView extends RelativeLayout {

    /**
     * Chooses the icon fillGrid puts on days with events: the calendar icon when true, which init
     * sets as the default, and the treatment icon when false. It is read only while grids are
     * filled, so a change shows after the next refresh or rebind.
     */
    private boolean isEventModule;

    /**
     * Holds the current centre month. Positions 0 to 6 map to months -3 to +3 around it, and
     * reloadBuffer, positionPopup and the scroll listener all read months back through getItem.
     */
    private MonthAdapter adapter;

    private ListView monthList;

    private LinearLayout headerLayout;

    /**
     * Keyed by the "yyyyMM" of a month. Each list is kept in the order of getEndTime(), then getStartTime().
     */
    private Map<String, List<WeekViewEvent>> eventsByMonth; // 3 mois au maximum -> Limite le vidage du cache

    /**
     * Created in init but attached only while the popup is showing. Its single child is the
     * LinearLayout that fillPopup fills and positionPopup measures.
     */
    private HorizontalScrollView popupScrollView;

    /**
     * Supplies events for a month when loadEvents misses the cache; without it every month is
     * cached as an empty list.
     */
    private WeekView.MonthChangeListener monthChangeListener;

    /**
     * Receives taps on popup rows. With no listener, rows do nothing and the popup stays open.
     */
    private WeekView.EventClickListener eventClickListener;

    /**
     * Receives taps on in-month day cells, but only while no popup is showing.
     */
    private WeekView.EmptyViewClickListener emptyViewClickListener;

    public EQCalendarView(Context context) {
        super(context);
        init(context);
    }

    public EQCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EQCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Builds the view tree for each constructor. The inflated month layout fills this view and is
     * added at once, while the popup scroll view is only prepared here and added later by
     * showPopup.
     */
    public void init(Context c){
        isEventModule = true; // On ouvre la classe en module event par défaut

        eventsByMonth = new HashMap<String, List<WeekViewEvent>>();

        adapter = new MonthAdapter(c);

        LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout ll_ = (LinearLayout) li.inflate(R.layout.layout_month, this, false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ll_.setLayoutParams(params);

        headerLayout = (LinearLayout) ll_.findViewById(R.id.headerLayout);
        // Labels each EQTextView in the header with a weekday name starting from Monday. k counts
        // only those labels, so other children placed between them do not shift the sequence of
        // days.
        for(int i = 0, k = 0; i < headerLayout.getChildCount(); i++){
            View v = headerLayout.getChildAt(i);
            if (v instanceof EQTextView) {
                EQTextView tv = (EQTextView) v;
                Calendar cal = DateHelper.getCalendar();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                cal.add(Calendar.DAY_OF_WEEK, k++);
                tv.setText(DateHelper.formatDateRes(cal.getTime(), R.string.format_date_eee));
            }
        }

        monthList = (ListView) ll_.findViewById(R.id.listView);
        monthList.setAdapter(adapter);
        // The listener recentres the adapter when scrolling stops and hides the popup when a drag
        // begins.
        monthList.setOnScrollListener(scrollListener);

        addView(ll_);


        popupScrollView = new HorizontalScrollView(c);
        popupScrollView.setBackgroundResource(R.drawable.switch_container_background);
        popupScrollView.setPadding(
                getResources().getDimensionPixelSize(R.dimen.switch_text_padding),
                getResources().getDimensionPixelSize(R.dimen.switch_text_padding),
                getResources().getDimensionPixelSize(R.dimen.switch_text_padding),
                getResources().getDimensionPixelSize(R.dimen.switch_text_padding)
        );
        popupScrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        popupScrollView.setScrollBarStyle(HorizontalScrollView.SCROLLBARS_OUTSIDE_OVERLAY);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT, TRUE);
        popupScrollView.setLayoutParams(params);

        // The popup's only child. fillPopup and positionPopup fetch it with getChildAt(0), so
        // nothing else may be added to popupScrollView.
        LinearLayout container = new LinearLayout(c);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

        popupScrollView.addView(container);
    }

    public void setMonthChangeListener(WeekView.MonthChangeListener monthChangeListener){
        this.monthChangeListener = monthChangeListener;
    }

    public void setOnEventClickListener(WeekView.EventClickListener eventClickListener){
        this.eventClickListener = eventClickListener;
    }

    public void setEmptyViewClickListener(WeekView.EmptyViewClickListener emptyViewClickListener){
        this.emptyViewClickListener = emptyViewClickListener;
    }


    public void setIsEventModule(boolean isEventModule){
        this.isEventModule = isEventModule;
    }

    /**
     * Drops every cached month, refetches the three months around the centre and rebinds the rows,
     * so new or changed events from monthChangeListener show up.
     */
    public void refresh(){
        reloadBuffer();
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches and caches the events of the month containing cal, keyed by its yyyyMM string. A
     * month already in the cache is not fetched again, even if it was cached empty.
     */
    public void loadEvents(Calendar cal){
        String date = DateHelper.formatDate(cal.getTime(), "yyyyMM");
        if(eventsByMonth.containsKey(date)){
            AppUtils.logDebug("Not need to reload event : " + eventsByMonth.keySet());
        }else{
            // Before a fourth month is added, the cached month whose first instant lies farthest
            // in time from cal is removed: with months M-1, M and M+1 cached and M+3 requested,
            // M-1 is dropped. On equal distances, the first key in the map's iteration order goes.
            if(eventsByMonth.size() >= 3){               
                List<Long> deltas = new ArrayList<Long>();
                List<String> dates = new ArrayList<String>();

                for(String key : eventsByMonth.keySet()){
                    long keytime = DateHelper.parseDate(key, "yyyyMM").getTime();
                    long CALtime = cal.getTime().getTime();

                    deltas.add(Math.abs(CALtime - keytime));
                    dates.add(key);
                }

                Long maxDelta = Collections.max(deltas);
                eventsByMonth.remove(dates.get(deltas.indexOf(maxDelta)));
            }

            List events = new ArrayList();
            if(ValidationUtils.isNotEmpty(monthChangeListener)){
                // onMonthChange receives the Calendar.MONTH value of cal, which counts January as
                // 0.
                events.addAll(monthChangeListener.onMonthChange(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)));
            }

            // Order by getEndTime(), then getStartTime(). fillGrid walks the list assuming this order.
            Collections.sort(events, new Comparator(){
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareEvents((WeekViewEvent) lhs, (WeekViewEvent) rhs);
                }

                public int compareEvents(WeekViewEvent a, WeekViewEvent b){
                    long tas = a.getEndTime().getTimeInMillis();
                    long tbs = b.getEndTime().getTimeInMillis();

                    // Compares with explicit branches rather than subtracting, so the long
                    // difference never has to fit into the int result.
                    int comparisonResult = tas > tbs ? 1 : (tas < tbs ? -1 : 0);
                    if(comparisonResult == 0){
                        tas = a.getStartTime().getTimeInMillis();
                        tbs = b.getStartTime().getTimeInMillis();

                        comparisonResult = tas > tbs ? 1 : (tas < tbs ? -1 : 0);
                    }

                    return comparisonResult;
                }
            });

            // The month is stored even when nothing was returned, so an empty month counts as
            // loaded until reloadBuffer clears the cache.
            eventsByMonth.put(date, events);

            AppUtils.logDebug("Reloaded event : " +eventsByMonth.keySet());
        }
    }

    /**
     * Positions 2, 3 and 4 are the centre month and its two neighbours, exactly the three months
     * the cache holds, so none of these loads evicts another.
     */
    public void reloadBuffer(){
        eventsByMonth.clear();

        loadEvents((Calendar) adapter.getItem(2));
        loadEvents((Calendar) adapter.getItem(3));
        loadEvents((Calendar) adapter.getItem(4));

        AppUtils.logDebug("Reloaded buffer : " + eventsByMonth.keySet());
    }

    /**
     * Recentres the adapter on cal's month and year, then puts that month, now at position 3, at
     * the top of the list below one divider.
     */
    public void scrollToMonth(Calendar cal){
        adapter.setMonth(cal.get(Calendar.MONTH));
        adapter.setYear(cal.get(Calendar.YEAR));

        adapter.notifyDataSetChanged();
        monthList.setSelectionFromTop(3, monthList.getDividerHeight());

    }

    /**
     * Shows the events stored as the tag of anchor, which is an icon button set up by fillGrid.
     */
    public void showPopup(final View anchor){
        Animation.AnimationListener al = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                List<WeekViewEvent> events = (List<WeekViewEvent>) anchor.getTag();

                fillPopup(events);

                positionPopup(anchor);

                // Prevents adding the view a second time when it is already attached from an
                // earlier tap.
                if(!ValidationUtils.isNotEmpty(popupScrollView.getParent())){
                    addView(popupScrollView);
                }

                Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.follow_button_in);
                popupScrollView.startAnimation(in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        };

        
        // If the popup is not showing, it is filled, placed and animated in at once. If it is
        // showing, the out animation plays first, and its listener then refills it and moves it to
        // the new anchor while the same view stays attached.
        if(!ValidationUtils.isNotEmpty(popupScrollView.getParent())){
            al.onAnimationEnd(null);
        }else{
            Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.follow_button_out);
            out.setAnimationListener(al);

            popupScrollView.clearAnimation();
            popupScrollView.startAnimation(out);
        }
    }

    /**
     * Does nothing when the popup is not attached. Otherwise the view is removed only after the
     * out animation ends, so the popup still counts as showing until then.
     */
    public void hidePopup(){
        if(ValidationUtils.isNotEmpty(popupScrollView.getParent())){
            Animation.AnimationListener al = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    removeView(popupScrollView);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            };

            Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.follow_button_out);
            out.setAnimationListener(al);

            popupScrollView.clearAnimation();
            popupScrollView.startAnimation(out);
        }
    }

    /**
     * Rebuilds the popup rows. A row is added only when getData() returns an Event or a Treatment; other
     * entries get no row.
     */
    public void fillPopup(List<WeekViewEvent> events){
        // Resets the horizontal scroll so a refilled strip starts at its first row.
        popupScrollView.scrollTo(0, 0);

        LinearLayout container = (LinearLayout) popupScrollView.getChildAt(0);
        container.removeAllViews();

        LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(WeekViewEvent event : events){
            LinearLayout ll_ = (LinearLayout) li.inflate(R.layout.layout_popupview, container, false);
            ll_.setTag(event);
            ll_.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            ll_.setClickable(true);
            // The event is read back from the row's tag at click time. The popup is hidden before
            // the listener runs, and the listener's second argument is passed as null.
            ll_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ValidationUtils.isNotEmpty(eventClickListener)){
                        hidePopup();
                        eventClickListener.onEventClick((WeekViewEvent) v.getTag(), null);
                    }
                }
            });

            TextView tv_ = (TextView) ll_.findViewById(R.id.textViewTitle);
            ImageView iv_ = (ImageView) ll_.findViewById(R.id.imageViewIcon);

            if(event.getData() instanceof Event){
                Event e = (Event) event.getData();

                tv_.setText(DateHelper.getLocalizedString(e.getType()));
                iv_.setImageResource(e.getIcon());

                container.addView(ll_);
            }

            if(event.getData() instanceof Treatment){
                Treatment e = (Treatment) event.getData();

                tv_.setText(e.getName());
                iv_.setImageResource(e.getIcon());

                container.addView(ll_);
            }
        }
    }

    /**
     * Places the popup near anchor by margins inside this RelativeLayout. The first pass below
     * uses only the geometry of the tapped day cell, and the global layout listener then corrects
     * the margins once the popup's own size is known.
     */
    public void positionPopup(View anchor){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout container = (LinearLayout) popupScrollView.getChildAt(0);
        // More than three rows caps the popup at 32% of this view's width, for example 320 of
        // 1000, so the strip scrolls sideways instead of growing.
        if(container.getChildCount() > 3){
            params.width = (int) (getWidth()*0.32);
        }
        // Runs once after the next layout, when the container has been measured. A popup that
        // would reach the right edge is moved left by its width plus horizontal padding. A zero or
        // negative topMargin is made positive and reduced by the popup's height, which puts the
        // popup above the anchor.
        popupScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so that the listener runs only for the layout that follows this
                // call.
                popupScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupScrollView.getLayoutParams();

                LinearLayout container = (LinearLayout) popupScrollView.getChildAt(0);
                if(params.leftMargin + container.getWidth() + popupScrollView.getPaddingLeft() + popupScrollView.getPaddingRight() >= getWidth()){
                    int w = container.getWidth();

                    if(container.getChildCount() > 3){
                        w = (int) (getWidth()*0.32f);
                    }

                    params.leftMargin -= w + popupScrollView.getPaddingLeft() + popupScrollView.getPaddingRight();
                }

                if(params.topMargin <= 0){
                    params.topMargin *= -1;
                    params.topMargin -= container.getHeight() + popupScrollView.getPaddingTop() + popupScrollView.getPaddingBottom();
                }

                popupScrollView.setLayoutParams(params);
            }
        });

        // The anchor's parent's parent is the day cell, and its tag holds the Calendar that
        // fillGrid stored.
        LinearLayout dateLayout = (LinearLayout) ((LinearLayout) anchor.getParent()).getParent();

        float width = getWidth();
        float height = getHeight();

        // height becomes the height of one month page: the view minus the weekday header and two
        // dividers.
        height -= headerLayout.getHeight();
        height -= 2*monthList.getDividerHeight();

        Calendar actualCalendar = (Calendar) dateLayout.getTag();
        Calendar firstVisibleMonth = (Calendar) adapter.getItem(monthList.getFirstVisiblePosition());
        // decal is the top of the first visible list row, which is zero or negative once the list
        // is partly scrolled. When the tapped day belongs to a different month than that row, its
        // grid is taken to be the next page down, one page height lower.
        float decal = monthList.getChildAt(0).getTop();
        float decalSup = decal;

        if(firstVisibleMonth.get(Calendar.MONTH) != actualCalendar.get(Calendar.MONTH)){
            decalSup = decal + height;
        }

        // x is the column, with Monday first. Calendar.SUNDAY is 1 and Calendar.MONDAY is 2, so a
        // Wednesday (4) gives column 2 and a Sunday gives 6, matching the grid that fillGrid lays
        // out.
        int x = actualCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY ? actualCalendar.get(Calendar.DAY_OF_WEEK)-Calendar.MONDAY : 6;
        Calendar begin = DateHelper.getCalendar();
        begin.setTime(actualCalendar.getTime());

        begin.set(Calendar.DAY_OF_MONTH, 1);
        // Row is the week of the month of the day minus that of the 1st, so the 1st itself is
        // row 0.
        int y = actualCalendar.get(Calendar.WEEK_OF_MONTH) - begin.get(Calendar.WEEK_OF_MONTH);

        // Places the popup one cell right of and below the cell's top-left corner, less half the
        // anchor's size. With cells 100 wide and a 40-wide anchor, column 2 gives 200 + 100 - 20 =
        // 280. The compound assignment casts the float terms back to int.
        params.leftMargin = x*dateLayout.getWidth();
        params.leftMargin += dateLayout.getWidth() - anchor.getWidth()/2f;

        params.topMargin = (int) (y*dateLayout.getHeight() + headerLayout.getHeight() + decalSup);
        params.topMargin += dateLayout.getHeight() - anchor.getHeight()/2f;

        int top = params.topMargin;

        // When the bottom of the cell would pass this view's bottom, topMargin is negated. The
        // layout listener above reads that sign and flips the popup above the anchor.
        if(top + dateLayout.getHeight() > getHeight()){
            params.topMargin *= -1;
        }

        popupScrollView.setLayoutParams(params);
    }

    /**
     * Paints the 42 cells of one grid for the month of cal and attaches each in-month day's events
     * to its icon button. Events come only from eventsByMonth, so loadEvents must already have run
     * for this month.
     */
    public void fillGrid(GridLayout gridLayout, Calendar cal){
        Calendar today = DateHelper.getCalendar();
        today.setTime(new Date());

        Calendar iterator = (Calendar) cal.clone();
        iterator.set(Calendar.DAY_OF_MONTH, 1);
        // Moves back to the Monday on or before the 1st. A 1st on a Thursday (5) moves by 2 - 5 =
        // -3 days, and a 1st on a Sunday moves by -6.
        iterator.add(Calendar.DAY_OF_YEAR, iterator.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY ? Calendar.MONDAY - iterator.get(Calendar.DAY_OF_WEEK) : -6);

        int k = 0;
        // k only grows. Cells advance one day at a time and events are ordered by getEndTime(), so events
        // whose getEndTime() day is before the current cell are never looked at again for later cells.
        for(int i = 0; i < gridLayout.getChildCount(); i++){

            LinearLayout dateLayout = (LinearLayout) gridLayout.getChildAt(i);

            TextView tv_m = (TextView) dateLayout.findViewById(R.id.textViewMonth);
            TextView tv_d = (TextView) dateLayout.findViewById(R.id.textViewDate);
            ImageButton ib_ = (ImageButton) dateLayout.findViewById(R.id.imageButtonIcon);

            // Days of neighbouring months are blanked and untagged, so they show no icon and
            // report no click. An event crossing a month boundary is therefore marked only within
            // its own month's grid.
            if(iterator.get(Calendar.MONTH) != cal.get(Calendar.MONTH)){
                dateLayout.setTag(null);

                tv_m.setText("");
                tv_d.setText("");
                tv_d.setTypeface(FontType.LIGHT.getTypeFace());
                tv_d.setTextColor(getResources().getColor(R.color.atopedia_blue_dark));
                tv_d.setBackgroundResource(R.color.atopedia_white);

                ib_.setImageBitmap(null);
                ib_.setTag(null);
            }else{
                // A clone is stored because iterator keeps advancing. positionPopup and the cell
                // click listener both read this tag.
                dateLayout.setTag(iterator.clone());

                // The month label appears only on the 1st, with the year added when it differs
                // from the current year.
                if(iterator.get(Calendar.DAY_OF_MONTH) == 1){
                    int resId = R.string.format_date_mmm;
                    if(iterator.get(Calendar.YEAR) != today.get(Calendar.YEAR)){
                        resId = R.string.format_date_mmmyyyy;
                    }

                    tv_m.setText(DateHelper.formatDateRes(iterator.getTime(), resId).toUpperCase());
                }else{
                    tv_m.setText("");
                }

                tv_d.setText(DateHelper.formatDateRes(iterator.getTime(), R.string.format_date_dd));
                if(DateUtils.isToday(iterator.getTime().getTime())){
                    tv_d.setTypeface(FontType.BOLD.getTypeFace());
                    tv_d.setTextColor(getResources().getColor(R.color.atopedia_white));
                    tv_d.setBackgroundResource(R.color.atopedia_blue_dark);
                }else{
                    tv_d.setTypeface(FontType.LIGHT.getTypeFace());
                    tv_d.setTextColor(getResources().getColor(R.color.atopedia_blue_dark));
                    tv_d.setBackgroundResource(R.color.atopedia_white);
                }

                // Grids are recycled from earlier months, so the icon and its event list are
                // cleared before new matches are collected.
                ib_.setImageBitmap(null);
                ib_.setTag(null);

                List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

                // Every in-month cell reads the same cached list, so the index k stays valid from
                // one cell to the next.
                String date = DateHelper.formatDate(iterator.getTime(), "yyyyMM");
                if(eventsByMonth.containsKey(date)){
                    events.addAll(eventsByMonth.get(date));
                }

                if(k < events.size()){
                    // Days are compared as year*1000 + day of year. This keeps chronological order
                    // because a day of year never exceeds 366: day 45 of year Y gives Y*1000 + 45,
                    // which is below Y*1000 + 46 and below (Y+1)*1000 + 1. The loop skips events
                    // that ended before this day.
                    while(k < events.size() && iterator.get(Calendar.YEAR)*1000 + iterator.get(Calendar.DAY_OF_YEAR) > events.get(k).getEndTime().get(Calendar.YEAR)*1000 + events.get(k).getEndTime().get(Calendar.DAY_OF_YEAR)){
                        k++;
                    }

                    if(k < events.size()){
                        // Every remaining event is checked, because ordering by getEndTime() says nothing
                        // about getStartTime(). A day matches when its year and day of year lie between getStartTime()
                        // and getEndTime(), inclusive.
                        for(int j = k; j < events.size(); j++){

                            WeekViewEvent event = events.get(j);

                            int x = iterator.get(Calendar.YEAR)*1000 + iterator.get(Calendar.DAY_OF_YEAR);
                            int min = event.getStartTime().get(Calendar.YEAR)*1000 + event.getStartTime().get(Calendar.DAY_OF_YEAR);
                            int max = event.getEndTime().get(Calendar.YEAR)*1000 + event.getEndTime().get(Calendar.DAY_OF_YEAR);

                            if(x >= min && x <= max){
                                List<WeekViewEvent> evs_ = (List<WeekViewEvent>) ib_.getTag();
                                if(!ValidationUtils.isNotEmpty(evs_)){
                                    evs_ = new ArrayList<WeekViewEvent>();
                                }

                                evs_.add(event);
                                ib_.setTag(evs_);
                            }
                        }

                        // The icon's click listener opens the popup only when this tag is a
                        // non-empty list.
                        if(ValidationUtils.isNotEmpty(ib_.getTag())){
                            if(isEventModule){
                                ib_.setImageResource(R.drawable.ic_calendar_blue);
                            }else{
                                ib_.setImageResource(R.drawable.ic_treatment_blue);
                            }
                        }
                    }
                }
            }

            iterator.add(Calendar.DAY_OF_YEAR, 1);
        }

    }

    /**
     * A drag hides the popup. When scrolling stops, the adapter is recentred on the first visible
     * month, and that month is put back at position 3 with the same top offset, so nothing moves
     * on screen but three months are again available on each side. For example, position 5 showing
     * first at top -120 becomes position 3 at -120.
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
                hidePopup();
            }

            if(scrollState == SCROLL_STATE_IDLE){
                View v = monthList.getChildAt(0);
                int scrollY = v.getTop();

                int firstVisibleM = monthList.getFirstVisiblePosition();
                Calendar c = (Calendar) adapter.getItem(firstVisibleM);
                adapter.setMonth(c.get(Calendar.MONTH));
                adapter.setYear(c.get(Calendar.YEAR));

                adapter.notifyDataSetChanged();
                monthList.setSelectionFromTop(3, scrollY);
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };


    /**
     * Provides seven months around month and year, both of which start at the current month.
     * setMonth and setYear take effect only after notifyDataSetChanged.
     */
    public class MonthAdapter extends BaseAdapter {

        private Context c;

        private int month;
        private int year;

        private LayoutInflater li;

        public void setYear(int year) {
            this.year = year;
        }

        public void setMonth(int month){
            this.month = month;
        }

        public MonthAdapter(Context c){
            this.c = c;

            li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Calendar now = DateHelper.getCalendar();
            year = now.get(Calendar.YEAR);
            month = now.get(Calendar.MONTH);
        }

        @Override
        public int getCount() {
            // Seven rows give three months of room on each side of the centre row at position 3.
            return 7;
        }

        @Override
        public Object getItem(int i){
            // Each call returns a fresh calendar set to the first of the month at midnight, so
            // callers may change it. The shift by i-3 carries across years: with January as the
            // centre, position 0 gives October of the year before.
            Calendar cal = (Calendar) DateHelper.getCalendar().clone();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);

            cal.set(Calendar.DAY_OF_MONTH, 1);

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            cal.add(Calendar.MONTH, i-3);

            return cal;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View reusableView, ViewGroup viewGroup) {
            // A grid is built only when no recycled view is offered. Reused grids keep their cells
            // and listeners and are only refilled below.
            if(reusableView == null){

                final GridLayout gridLayout = new GridLayout(c);
                gridLayout.setColumnCount(7);
                gridLayout.setRowCount(6);
                gridLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

                for(int k = 0; k < gridLayout.getColumnCount()*gridLayout.getRowCount(); k++){
                    int x = k%gridLayout.getColumnCount();
                    int y = k/gridLayout.getColumnCount();

                    LinearLayout ll_ = (LinearLayout) li.inflate(R.layout.itemview_date, gridLayout, false);
                    ll_.setClickable(true);
                    ll_.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // While a popup is showing, a tap on any cell only closes it.
                            // Otherwise only in-month cells, whose tag is a Calendar, reach
                            // emptyViewClickListener.
                            if(ValidationUtils.isNotEmpty(popupScrollView.getParent())){
                                hidePopup();
                            }else{
                                Calendar cal = (Calendar) view.getTag();
                                if(ValidationUtils.isNotEmpty(cal) && ValidationUtils.isNotEmpty(emptyViewClickListener)){
                                    emptyViewClickListener.onEmptyViewClicked(cal);
                                }
                            }
                        }
                    });

                    ImageButton ib_ = (ImageButton) ll_.findViewById(R.id.imageButtonIcon);
                    ib_.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(ValidationUtils.isNotEmpty(view.getTag()) && ((List) view.getTag()).size() != 0){
                                showPopup(view);
                            }
                        }
                    });

                    GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(y), GridLayout.spec(x));
                    ll_.setLayoutParams(params);

                    gridLayout.addView(ll_);
                }

                // Sizes the cells once after the first layout so each month page fills the list.
                // The height is the list's measured height minus two separators, split over six
                // rows, and the width is split over seven columns, both rounded up: a list 1080
                // wide gives cells 155 wide, since 1080 / 7 = 154.3.
                gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        gridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int s = c.getResources().getDimensionPixelSize(R.dimen.calendar_separator_height);
                        int h = monthList.getMeasuredHeight();
                        int w = monthList.getMeasuredWidth();

                        h -= 2*s;

                        gridLayout.setMinimumHeight(h);

                        for(int k = 0; k < gridLayout.getColumnCount()*gridLayout.getRowCount(); k++){
                            LinearLayout ll_ = (LinearLayout) gridLayout.getChildAt(k);

                            GridLayout.LayoutParams params = (GridLayout.LayoutParams) ll_.getLayoutParams();

                            params.width = (int) Math.ceil(w/(float) gridLayout.getColumnCount());
                            params.height = (int) Math.ceil(h/(float) gridLayout.getRowCount());

                            ll_.setLayoutParams(params);
                        }
                    }
                });

                reusableView = gridLayout;
            }

            Calendar cal = (Calendar) getItem(i);

            // loadEvents must come first, because fillGrid reads events only from the cache.
            loadEvents(cal);
            fillGrid((GridLayout) reusableView, cal);

            return reusableView;
        }
    }
}
