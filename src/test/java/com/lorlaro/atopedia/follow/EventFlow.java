package com.lorlaro.atopedia.follow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.Screens;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.data.treatment.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Steps the Follow event tests share: a fresh store with one person, the way in from Home, taps, dialogs and what is drawn. */
final class EventFlow {

    private EventFlow() {
    }

    /** Starts as a new process would (the store loads the test's empty files), with one person born on 1 March of the year. */
    static Person person(int birthYear) throws Exception {
        Screens.restart();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // photos load at once
        AtopediaDataStore.getInstance().addPerson("Léa", date(birthYear, Calendar.MARCH, 1, 0), null);
        return AtopediaDataStore.getInstance().getPersons().get(0);
    }

    /** Home -> Follow -> the person's events (phone) or the person's shortcut to that mode (tablet). */
    static Activity follow(int tabletButton) {
        Activity persons = Screens.click(Screens.launch(), R.id.buttonHomeFollow);
        Activity follow = Screens.click(persons, persons.getResources().getBoolean(R.bool.isTablet) ? tabletButton : R.id.buttonEventsHome);
        settle();
        return follow;
    }

    /** Adds an event as EventEditActivity's save does: key/value pairs in order, photo files (null: none). */
    static Event add(Person person, String type, String comment, Date date, Object[] data, File... photos) {
        List<String> keys = new ArrayList<>();
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            keys.add((String) data[i]);
            values.put((String) data[i], data[i + 1]);
        }
        List<String> paths = new ArrayList<>(Arrays.asList("", "", ""));
        for (int i = 0; i < photos.length; i++) {
            paths.set(i, photos[i] == null ? "" : photos[i].getPath());
        }
        AtopediaDataStore.getInstance().addEvent(person.getId(), type, comment, date, keys, values, paths);
        long id = Long.parseLong(AtopediaDataStore.getInstance().getPreference("PREFS_EVENTS_IDS"));
        return person.getEvents().get(person.getEvents().indexOf(Event.getEmpty(id)));
    }

    static Event crisis(Person person, Date date, String severity, Duration duration) {
        return add(person, "Crise", "", date, new Object[] {"Degré de gravité", severity, "Durée de la crise", duration, "Symptômes", "Rougeurs"});
    }

    static Date date(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTime();
    }

    /** A plain image file of one colour, as a camera or a gallery would leave it. */
    static File image(String name, int color) throws Exception {
        Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The colour that the window draws in the middle of the view. */
    static int middle(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return draw(view.getRootView()).getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    /** Where the view draws its topmost (then leftmost) pixel of the colour between columns left and right ({x, y}, or null). */
    static int[] find(View view, int color, int left, int right) {
        Bitmap bitmap = draw(view);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = left; x < right; x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    static int[] find(View view, int color) {
        return find(view, color, 0, view.getWidth());
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A finger put down at (x, y) of the view, moved by dx in ten steps, and lifted (dx 0: a tap). */
    static void touch(View view, float x, float y, float dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; dx != 0 && i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        settle();
    }

    /** The view showing this text (for buttons without an id). */
    static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static String text(Object activityOrView, int id) {
        View parent = activityOrView instanceof Activity ? ((Activity) activityOrView).getWindow().getDecorView() : (View) activityOrView;
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Lets animations and posted work run. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** Brings a screen back to the front, as the system does when the one above it finishes. */
    static void resume(Activity activity) {
        new Instrumentation().callActivityOnResume(activity);
        settle();
    }

    static void tap(View view) {
        view.performClick();
        settle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an item of the choice dialog on screen. */
    static void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        settle();
    }

    /** Presses the positive button of the dialog on screen. */
    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The system's media provider, as far as a camera intent with a file uri needs it at target SDK 22: the file is scanned in place. */
    public static class MediaProvider extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
