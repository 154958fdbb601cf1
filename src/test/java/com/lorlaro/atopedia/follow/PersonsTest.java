/*
 * UI tests for the grid of persons reached from Home -> Follow and for the FollowActivity modes
 * its cells open, run under Robolectric with native graphics. device, run before each test,
 * reloads the store, makes background work run inline, and registers one app answering the camera,
 * the gallery and optional link schemes, plus the media store stub. Tests seed persons and
 * treatments straight into AtopediaDataStore before calling persons(), so the grid is built from
 * them; later changes show only after resume. Screens.restart at the end of a test reloads the
 * store from files, which checks what the screens persisted rather than what they hold in memory.
 */
package com.lorlaro.atopedia.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.Screens;
import com.lorlaro.atopedia.activity.follow.FollowActivity;
import com.lorlaro.atopedia.activity.follow.PersonActivity;
import com.lorlaro.atopedia.activity.follow.calendar.CalendarFragment;
import com.lorlaro.atopedia.activity.follow.events.CrisisChartFragment;
import com.lorlaro.atopedia.activity.follow.events.EventListFragment;
import com.lorlaro.atopedia.activity.follow.events.ScoradFragment;
import com.lorlaro.atopedia.activity.follow.treatments.TreatmentListFragment;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.Duration;
import com.lorlaro.atopedia.core.data.treatment.Frequency;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Home -> Follow: adding (date dialog, camera photo), editing (gallery photo) and deleting a person,
 * the phone and tablet grids, and FollowActivity reached from their buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonsTest {

    @Before
    public void freshDevice() throws Exception {
        // No link schemes are passed, so the links filter keeps only its action.
        device();
    }

    /**
     * The device: the store read afresh from the app's files, background work run at once, one app
     * answering the camera, the gallery and the given link schemes, and the media store's file scan.
     */
    static void device(String... linkSchemes) throws Exception {
        // The restart comes first so the store is read from the app's files before anything is
        // added to it.
        Screens.restart();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName("device.app", "device.app.Main");
        pm.addActivityIfNotPresent(app);
        // A filter built with a MIME type can throw MalformedMimeTypeException, which is one
        // reason device declares throws Exception.
        IntentFilter gallery = new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        // With no schemes the filter matches only ACTION_VIEW intents without a data uri, so links
        // resolve only for the schemes a test passes.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        for (String scheme : linkSchemes) {
            links.addDataScheme(scheme);
        }
        for (IntentFilter filter : new IntentFilter[] {new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE), gallery, links}) {
            // CATEGORY_DEFAULT is needed because implicit activity starts only resolve filters
            // that carry it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(app, filter);
        }
        Robolectric.setupContentProvider(EventFlow.MediaProvider.class, MediaStore.AUTHORITY);
    }


    static Activity persons() {
        // Launches Home and clicks its Follow button, returning the grid screen that opens.
        return Screens.click(Screens.launch(), R.id.buttonHomeFollow);
    }

    /** The screen below comes back to the front, and its animations and posted work run. */
    static void resume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        settle();
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    static View cell(Activity persons, int position) {
        // Screens.idle lets the grid lay out first; getChildAt only sees laid-out children, so
        // position counts among those on screen.
        Screens.idle();
        return ((GridView) persons.findViewById(R.id.gridView)).getChildAt(position);
    }

    /** Clicks a view that has no id and starts the screen the click asked for. */
    static <T extends Activity> T tap(View view) {
        // Unlike EventFlow.tap, this one returns the screen the click started, so the caller can
        // keep driving it.
        view.performClick();
        Screens.idle();
        return Screens.next();
    }

    static void answer(int button) {
        // button is a DialogInterface constant such as BUTTON_POSITIVE; the latest alert is the
        // one pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Screens.idle();
    }

    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String text(Object activityOrView, int id) {
        View view = activityOrView instanceof Activity ? ((Activity) activityOrView).findViewById(id) : ((View) activityOrView).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    static void writeImage(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static int centerPixel(View imageView) {
        // Reads the bitmap held by the drawable rather than what is drawn, so view scaling does
        // not change the result; the view must hold a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static Date day(int fromToday) {
        // Midnight local time of a day counted from today; Calendar.add rolls over months and
        // years, so -2000 lands about five and a half years back.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, fromToday);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    static int alarms() {
        // Counts alarms held by the shadow AlarmManager, which shows whether treatment reminders
        // were scheduled or cleared.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /** Picks a birth date in the date dialog and returns what the birth date button shows. */
    static String pickBirthDate(Activity form, int year, int month, int day) {
        form.findViewById(R.id.buttonBirthDate).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        answer(DialogInterface.BUTTON_POSITIVE);
        return text(form, R.id.buttonBirthDate);
    }

    @Test
    public void addPerson() throws Exception {
        Activity persons = persons();
        // With no persons yet, cell 0 is the add cell, and its first child opens PersonActivity.
        PersonActivity form = tap(((ViewGroup) cell(persons, 0)).getChildAt(0));
        form.findViewById(R.id.buttonAdd).performClick();
        // Saving without a name shows this alert and stores nothing.
        assertEquals("Veuillez saisir un nom.", alertMessage());
        assertTrue(AtopediaDataStore.getInstance().getPersons().isEmpty());

        ((EditText) form.findViewById(R.id.editTextName)).setText("Léa");
        // A birth date in the future is expected to be replaced by today, so the button shows
        // today's date instead of the picked one.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), pickBirthDate(form, 2100, 0, 1));
        assertEquals("14/05/2019", pickBirthDate(form, 2019, Calendar.MAY, 14));
        form.findViewById(R.id.imageButtonPhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        // The test plays the camera: it writes a red image at the EXTRA_OUTPUT path the form asked
        // for, then answers OK with no data.
        writeImage(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.RED);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        Screens.idle();
        form.findViewById(R.id.buttonAdd).performClick();
        assertTrue(form.isFinishing());

        // Resuming the grid redraws cell 0 with the new name and the red photo.
        resume(persons);
        assertEquals("Léa", text(cell(persons, 0), R.id.buttonName));
        assertEquals(Color.RED, centerPixel(cell(persons, 0).findViewById(R.id.imageViewPhoto)));
        Screens.screenshot(persons, "persons.png");
        Screens.restart();
        Person stored = AtopediaDataStore.getInstance().getPersons().get(0);
        assertEquals("Léa", stored.getName());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("14/05/2019"), stored.getBirthDate());
        // The stored photo path must decode to a red image after the reload.
        assertEquals(Color.RED, BitmapFactory.decodeFile(stored.getUrlPhoto()).getPixel(0, 0));
    }

    /** The camera answers OK while the public photo folder is a plain file, so no temporary photo file could be made. */
    static void cameraWithoutTemporaryFile(Activity form) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "SkinDiary");
        // createNewFile returns false if something is already there, so asserting true makes sure
        // the plain file really blocks the folder.
        assertTrue(folder.createNewFile());
        form.findViewById(R.id.imageButtonPhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Screens.idle();
    }

    @Test
    public void addPersonAfterACameraAnswerWithoutTemporaryFile() throws Exception {
        PersonActivity form = tap(((ViewGroup) cell(persons(), 0)).getChildAt(0));
        cameraWithoutTemporaryFile(form);
        ((EditText) form.findViewById(R.id.editTextName)).setText("Léa");
        pickBirthDate(form, 2019, Calendar.MAY, 14);
        form.findViewById(R.id.buttonAdd).performClick();
        // The camera answered OK, but with no temporary file the person is saved with no photo
        // path at all.
        assertNull(AtopediaDataStore.getInstance().getPersons().get(0).getUrlPhoto());
    }

    @Test
    public void editAndDeletePerson() throws Exception {
        AtopediaDataStore store = AtopediaDataStore.getInstance();
        store.addPerson("Léa", day(-2000), null);
        store.addTreatment(store.getPersons().get(0).getId(), "Crème", "", 0, 1, day(1), new Duration(DateUnit.DAY, 3), new Frequency(DateUnit.DAY, 1), true);
        // Adding the treatment is expected to schedule three alarms, which deleting the person
        // must clear later.
        assertEquals(3, alarms());
        Activity persons = persons();

        // Clicking the name in the person's cell opens the form prefilled for editing.
        PersonActivity form = Screens.click(persons, R.id.buttonName);
        assertEquals("Léa", text(form, R.id.editTextName));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(day(-2000)), text(form, R.id.buttonBirthDate));
        ((EditText) form.findViewById(R.id.editTextName)).setText("Léa Martin");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        writeImage(picked, Color.GREEN);
        // Without external storage the gallery photo still comes in.
        new File(Environment.getExternalStorageDirectory(), "SkinDiary").createNewFile();
        form.findViewById(R.id.imageButtonPhoto).performClick();
        // Item 1 is the gallery; the answer returns the picked file's uri as the result data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Screens.idle();
        form.findViewById(R.id.buttonEdit).performClick();
        resume(persons);
        assertEquals("Léa Martin", text(cell(persons, 0), R.id.buttonName));
        assertEquals(Color.GREEN, centerPixel(cell(persons, 0).findViewById(R.id.imageViewPhoto)));
        // The photo's folder is taken before deletion so the test can check that deleting the
        // person removes it.
        File personDir = new File(store.getPersons().get(0).getUrlPhoto()).getParentFile();

        form = Screens.click(persons, R.id.buttonName);
        form.findViewById(R.id.buttonDelete).performClick();
        assertEquals("Voulez-vous vraiment supprimer Léa Martin et tout son suivi ?", alertMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        resume(persons);
        // After deletion the grid has one cell left, the add cell.
        assertEquals(1, ((GridView) persons.findViewById(R.id.gridView)).getCount());
        assertEquals(0, alarms());
        assertFalse(personDir.exists());
        Screens.restart();
        // The reload shows the deletion was persisted, not only applied in memory.
        assertTrue(AtopediaDataStore.getInstance().getPersons().isEmpty());
    }

    /** Léa, with a red photo and three treatments from tomorrow, the first with a comment. */
    static void lea() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lea.png");
        writeImage(photo, Color.RED);
        AtopediaDataStore store = AtopediaDataStore.getInstance();
        store.addPerson("Léa", day(-2000), photo.getPath());
        // All three treatments start tomorrow with the same duration and frequency; only their
        // comments differ.
        for (String comment : new String[] {"Le soir", "", ""}) {
            store.addTreatment(store.getPersons().get(0).getId(), "T", comment, 0, 1, day(1), new Duration(DateUnit.DAY, 3), new Frequency(DateUnit.DAY, 1), false);
        }
    }

    static Activity openFollow(Activity persons, int button) {
        // Every cell button checked here is expected to open FollowActivity with the person's name
        // and red photo in its header.
        Activity follow = Screens.click(persons, button);
        assertEquals(FollowActivity.class, follow.getClass());
        assertEquals("Léa", text(follow, R.id.textViewName));
        assertEquals(Color.RED, centerPixel(follow.findViewById(R.id.imageViewPhoto)));
        return follow;
    }

    static Class<?> shown(Activity follow) {
        // settle lets the fragment transaction commit before the fragment tagged "current" is
        // looked up.
        settle();
        return follow.getFragmentManager().findFragmentByTag("current").getClass();
    }

    static Class<?> tapMode(Activity follow, int button) {
        // Pressing a mode button swaps the "current" fragment; shown then reports which class now
        // fills it.
        follow.findViewById(button).performClick();
        return shown(follow);
    }

    @Test
    public void phoneCellsOpenFollowAndItsButtonsSwitchFragments() throws Exception {
        lea();
        Activity persons = persons();
        Activity follow = openFollow(persons, R.id.buttonEventsHome);
        // The events button of the phone cell opens Follow in events mode.
        assertEquals(EventListFragment.class, shown(follow));
        assertEquals("Événements", text(follow, R.id.textViewSection));
        Screens.screenshot(follow, "follow.png");
        assertEquals(CrisisChartFragment.class, tapMode(follow, R.id.buttonFollow));
        assertEquals(ScoradFragment.class, tapMode(follow, R.id.buttonScorad));
        assertEquals(TreatmentListFragment.class, tapMode(follow, R.id.buttonTreatment));
        assertEquals("Traitements", text(follow, R.id.textViewSection));
        // In treatments mode the Scorad button is hidden.
        assertEquals(View.GONE, follow.findViewById(R.id.buttonScorad).getVisibility());
        assertEquals(CalendarFragment.class, tapMode(follow, R.id.buttonCalendar));
        assertEquals(EventListFragment.class, tapMode(follow, R.id.buttonEvent));

        // The grid screen is still below, so a second cell button can open Follow again, this time
        // straight into treatments.
        assertEquals(TreatmentListFragment.class, shown(openFollow(persons, R.id.buttonTreatmentsHome)));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletCellsShowNextTreatmentsAndOpenEachMode() throws Exception {
        lea();
        // The second person is added after lea, so that person's cell is second and, having no
        // treatments, shows the empty text.
        AtopediaDataStore.getInstance().addPerson("Tom", day(-900), null);
        Activity persons = persons();
        View cell = cell(persons, 0);
        // The tablet cell summarises the next treatments: the first one's day, name and comment,
        // then a count of the other two.
        assertEquals("Demain", text(cell, R.id.textViewDate));
        assertEquals("Crème T", text(cell, R.id.textViewTreatment));
        assertEquals("Le soir", text(cell, R.id.textViewComment));
        assertEquals("+ 2 autres traitements", text(cell, R.id.textViewOther));
        assertTrue(((ImageView) cell.findViewById(R.id.imageViewTreatment)).getDrawable() != null);
        assertEquals(View.VISIBLE, cell(persons, 1).findViewById(R.id.textViewEmpty).getVisibility());
        Screens.screenshot(persons, "persons-tablet.png");

        // Each tablet cell button opens FollowActivity on its own mode, all from the same grid
        // screen.
        assertEquals(EventListFragment.class, shown(openFollow(persons, R.id.imageButtonList)));
        assertEquals(CalendarFragment.class, shown(openFollow(persons, R.id.imageButtonCalendar)));
        assertEquals(CrisisChartFragment.class, shown(openFollow(persons, R.id.imageButtonFollow)));
        assertEquals(ScoradFragment.class, shown(openFollow(persons, R.id.imageButtonScorad)));
        Activity follow = openFollow(persons, R.id.imageButtonTreatment);
        assertEquals(TreatmentListFragment.class, shown(follow));
        Screens.screenshot(follow, "follow-tablet.png");
    }
}
