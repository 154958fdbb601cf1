/*
 * Exercises the contacts screen reached from Home and Follow with Robolectric. Contacts are typed
 * into the form or put straight into AtopediaDataStore. They are then read back from list rows and
 * alert texts and, after Screens.restart, from the store rebuilt from its files. Helpers shared
 * with PersonsTest answer dialogs, read texts and resume screens, and the list is only read after
 * the main looper idles. The last tests call ValidationUtils and the store directly to pin down
 * the phone and email patterns and the id counters.
 */
package com.lorlaro.atopedia.follow;

import static com.lorlaro.atopedia.follow.PersonsTest.alertMessage;
import static com.lorlaro.atopedia.follow.PersonsTest.answer;
import static com.lorlaro.atopedia.follow.PersonsTest.cell;
import static com.lorlaro.atopedia.follow.PersonsTest.day;
import static com.lorlaro.atopedia.follow.PersonsTest.resume;
import static com.lorlaro.atopedia.follow.PersonsTest.tap;
import static com.lorlaro.atopedia.follow.PersonsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.Screens;
import com.lorlaro.atopedia.activity.follow.contacts.ContactActivity;
import com.lorlaro.atopedia.activity.follow.contacts.ContactsActivity;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Contact;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Home -> Follow -> Contacts: add with its checks, edit, delete, and the dial/mail/map taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

    @Before
    public void freshDevice() throws Exception {
        // Passes the three URI schemes that the dial, mail and map taps use.
        PersonsTest.device("tel", "mailto", "http");
    }

    /** Home -> Follow -> the "Other" cell's Contacts button. */
    static ContactsActivity contacts() {
        Activity persons = Screens.click(Screens.launch(), R.id.buttonHomeFollow);
        // The second child of the first person cell is the button that opens the contacts screen.
        return tap(((ViewGroup) cell(persons, 0)).getChildAt(1));
    }

    static View row(ContactsActivity contacts, int position) {
        // Idling first lets the list lay out its rows after a change to its adapter.
        Screens.idle();
        return ((ListView) contacts.findViewById(R.id.listView)).getChildAt(position);
    }

    static void fill(Activity form, String name, String phone, String email, String address) {
        ((EditText) form.findViewById(R.id.editTextName)).setText(name);
        ((EditText) form.findViewById(R.id.editTextPhone)).setText(phone);
        ((EditText) form.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) form.findViewById(R.id.editTextAddress)).setText(address);
    }

    @Test
    public void addContact() throws Exception {
        ContactsActivity contacts = contacts();
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.textViewEmpty).getVisibility());
        ViewGroup root = (ViewGroup) contacts.findViewById(R.id.listView).getParent().getParent();
        // The add button is the last child of the list's grandparent.
        ContactActivity form = tap(root.getChildAt(root.getChildCount() - 1));

        // Each row holds a name, phone and email plus the alert they must raise. The fields are
        // checked in that order, so only the first bad field's message shows.
        String[][] mistakes = {
                {"", "", "", "Veuillez saisir un nom."},
                {"Dr Martin", "12 34", "", "Le numéro de téléphone n'est pas valide."},
                {"Dr Martin", "06 12 34 56 78", "martin@cabinet", "L'adresse e-mail n'est pas valide."}};
        for (String[] mistake : mistakes) {
            fill(form, mistake[0], mistake[1], mistake[2], "");
            form.findViewById(R.id.buttonAdd).performClick();
            assertEquals(mistake[3], alertMessage());
            // A rejected form stores nothing.
            assertTrue(AtopediaDataStore.getInstance().getContacts().isEmpty());
        }
        fill(form, "Dr Martin", "06 12 34 56 78", "martin@cabinet.fr", "1 rue de la Paix, Paris");
        form.findViewById(R.id.buttonAdd).performClick();
        assertTrue(form.isFinishing());

        // The screen shows the new row only after it is resumed.
        resume(contacts);
        View row = row(contacts, 0);
        assertEquals("Dr Martin", text(row, R.id.textViewName));
        assertEquals("06 12 34 56 78", text(row, R.id.textViewPhone));
        assertEquals("martin@cabinet.fr", text(row, R.id.textViewEmail));
        assertEquals("1 rue de la Paix, Paris", text(row, R.id.textViewAddress));
        Screens.screenshot(contacts, "contacts.png");
        // Rebuilding the store from its files shows that the contact was saved to disk, not only
        // kept in memory.
        Screens.restart();
        assertEquals("martin@cabinet.fr", AtopediaDataStore.getInstance().getContacts().get(0).getEmail());
    }

    @Test
    public void addContactAfterACameraAnswerWithoutTemporaryFile() throws Exception {
        ViewGroup root = (ViewGroup) contacts().findViewById(R.id.listView).getParent().getParent();
        ContactActivity form = tap(root.getChildAt(root.getChildCount() - 1));
        PersonsTest.cameraWithoutTemporaryFile(form);
        fill(form, "SAMU", "", "", "");
        form.findViewById(R.id.buttonAdd).performClick();
        // A camera answer without a temporary file leaves the contact's photo URL null.
        assertNull(AtopediaDataStore.getInstance().getContacts().get(0).getUrlPhoto());
    }

    @Test
    public void editAndDeleteContact() throws Exception {
        AtopediaDataStore.getInstance().addContact("Pharmacie", "0123456789", "", "", null);
        ContactsActivity contacts = contacts();

        // With a single contact, the first edit button found is that contact's.
        ContactActivity form = Screens.click(contacts, R.id.buttonEdit);
        assertEquals("Pharmacie", text(form, R.id.editTextName));
        assertEquals("0123456789", text(form, R.id.editTextPhone));
        ((EditText) form.findViewById(R.id.editTextPhone)).setText("+33 1 23 45 67 00");
        form.findViewById(R.id.buttonEdit).performClick();
        assertTrue(form.isFinishing());
        resume(contacts);
        assertEquals("+33 1 23 45 67 00", text(row(contacts, 0), R.id.textViewPhone));
        // An empty email shows the placeholder text instead.
        assertEquals("Aucun e-mail", text(row(contacts, 0), R.id.textViewEmail));

        contacts.findViewById(R.id.buttonDelete).performClick();
        assertEquals("Voulez-vous vraiment supprimer le contact Pharmacie ?", alertMessage());
        // The negative answer keeps the contact and the positive one deletes it; the restart then
        // confirms the deletion was saved.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, contacts.<ListView>findViewById(R.id.listView).getCount());
        contacts.findViewById(R.id.buttonDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, contacts.<ListView>findViewById(R.id.listView).getCount());
        Screens.restart();
        assertTrue(AtopediaDataStore.getInstance().getContacts().isEmpty());
    }

    @Test
    public void tappingAFieldDialsMailsOrMapsButNotItsPlaceholder() {
        AtopediaDataStore.getInstance().addContact("Dr Martin", "06 12 34 56 78", "martin@cabinet.fr", "1 rue de la Paix", null);
        AtopediaDataStore.getInstance().addContact("SAMU", "", "", "", null);
        ContactsActivity contacts = contacts();
        assertEquals("Aucun téléphone", text(row(contacts, 1), R.id.textViewPhone));
        int[] fields = {R.id.textViewPhone, R.id.textViewEmail, R.id.textViewAddress};
        // The map URL joins the address words with "+", while the tel URI keeps the spaces as
        // typed.
        String[] started = {"tel:06 12 34 56 78", "mailto:martin@cabinet.fr", "http://maps.google.com/?q=1+rue+de+la+Paix"};
        for (int i = 0; i < fields.length; i++) {
            row(contacts, 0).findViewById(fields[i]).performClick();
            assertEquals(started[i], shadowOf(contacts).getNextStartedActivity().getDataString());
            row(contacts, 1).findViewById(fields[i]).performClick();
            // Placeholders on the contact with empty fields start nothing.
            assertNull(shadowOf(contacts).getNextStartedActivity());
        }
    }

    @Test
    public void phoneAndEmailPatterns() {
        // Accepted here: ten digits starting with 0 then a digit from 1 to 9, or +33 or 0033
        // before nine digits, with single spaces allowed between groups. Rejected here: nine or
        // eleven digits, 00 not followed by 33, dashes, double spaces, other country codes and
        // letters.
        for (String phone : new String[] {"0612345678", "06 12 34 56 78", "+33612345678", "+33 6 12 34 56 78", "0033 1 23 45 67 89"}) {
            assertTrue(phone, ValidationUtils.isValidPhone(phone));
        }
        for (String phone : new String[] {"", "612345678", "0012345678", "06123456789", "06-12-34-56-78", "06  12 34 56 78", "+44612345678", "tél 0612345678"}) {
            assertFalse(phone, ValidationUtils.isValidPhone(phone));
        }
        // The local part may hold letters, digits and . _ % + -. Endings of 2 to 4 letters pass,
        // while 1 or 6 letters, a missing ending and accented letters fail.
        for (String email : new String[] {"martin@cabinet.fr", "a.b-c_d+e@mail.sante.com", "X%Y@ab.info"}) {
            assertTrue(email, ValidationUtils.isValidEmail(email));
        }
        for (String email : new String[] {"", "martin@", "@cabinet.fr", "martin@cabinet", "martin cabinet.fr", "martin@cabinet.france", "martin@cabinet.f", "é@cabinet.fr"}) {
            assertFalse(email, ValidationUtils.isValidEmail(email));
        }
    }

    @Test
    public void idCountersOutliveTheStoreAndNeverComeBack() throws Exception {
        AtopediaDataStore store = AtopediaDataStore.getInstance();
        store.addContact("A", "", "", "", null);
        store.addContact("B", "", "", "", null);
        // The contacts counter has handed out 1 and 2 here, and 2 is then removed.
        store.removeContact(2);
        store.addPerson("Léa", day(-900), null);
        // A Contact built directly gets id 0 and does not use up a number, since C below still
        // gets 3.
        assertEquals(0, new Contact("", null, null, null, null).getId());
        Screens.restart();
        store = AtopediaDataStore.getInstance();
        store.addContact("C", "", "", "", null);
        store.addPerson("Tom", day(-900), null);
        assertEquals(1, store.getContacts().get(0).getId());
        assertEquals(3, store.getContacts().get(1).getId());
        // Contacts and persons count separately: after the restart the contact gets 3, not the
        // freed 2, and Tom gets 2.
        assertEquals(2, store.getPersons().get(1).getId());
    }
}
