/*
 * Lists the stored contacts with actions to add, edit and delete them and to reach each one by
 * phone, email or map. ContactsAdapter keeps its own copy of AtopediaDataStore's contact list,
 * refreshed whenever notifyDataSetChanged is called, which onResume does so edits made in
 * ContactActivity appear on return. Edit and delete buttons carry the contact id as their view
 * tag, set in getView and read back by the click handlers. Phone, email and address rows send
 * their taps to this activity's onClick, which turns the shown text into a tel, mailto or maps
 * URL.
 */
package com.lorlaro.atopedia.activity.follow.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Contact;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.DialogActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to add/edit contacts
 */
public class ContactsActivity extends DialogActivity implements View.OnClickListener
{
    private ListView listView;
    private ContactsAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        setTitle(R.string.actionbar_contacts);

        listView = (ListView) findViewById(R.id.listView);
        TextView emptyView = (TextView) findViewById(R.id.textViewEmpty);
        AppUtils.applyEmptyTitleStyle(emptyView);

        // The empty view shows in place of the list whenever the adapter reports zero contacts.
        listView.setEmptyView(emptyView);
        adapter = new ContactsAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume () {
        super.onResume();
        // Re-reads the contacts on every resume, then sets the analytics user property to the
        // current contact count as a string.
        adapter.notifyDataSetChanged();
        FirebaseAnalytics.getInstance(this).setUserProperty("numerosDurgence", String.valueOf(AtopediaDataStore.getInstance().getContacts().size()));
    }

    public void buttonAddClicked(View button) {
        analytics.logEvent("AccompagnerNumeroAjouter", null);
        startActivity(new Intent(this, ContactActivity.class));
    }

    /**
     * The id is the tag getView put on this button; ContactActivity opens in edit mode for it, and
     * an empty tag does nothing.
     */
    public void buttonEditClicked(View button) {
        Long id = (Long)button.getTag();
        if (ValidationUtils.isNotEmpty(id)) {
            Intent intent = new Intent(this, ContactActivity.class);
            intent.putExtra("EXTRAS_CONTACT_ID", id);
            startActivity(intent);
        }
    }

    /**
     * Looks the contact up again by id before confirming, so an id no longer in the store is
     * ignored; removal happens only on the positive button and is followed by a refresh of the
     * adapter's copy.
     */
    public void buttonDeleteClicked(View button) {
        Long id = (Long)button.getTag();
        int index = AtopediaDataStore.getInstance().getContacts().indexOf(Contact.getEmpty(id));
        if (index >= 0) {
            final Contact contact = AtopediaDataStore.getInstance().getContacts().get(index);
            showConfirm(getString(R.string.alertview_title_warning),
                    String.format(getString(R.string.alertview_delete_contact), contact.getName()),
                    R.string.button_yes, R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                AtopediaDataStore.getInstance().removeContact(contact.getId());
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View view) {
        // Text equal to the placeholder strings getView shows for missing values is ignored, so
        // tapping a placeholder does nothing.
        String strUrl = "";
        if (view.getId() == R.id.textViewPhone) {
            String number = ((TextView) view).getText().toString();
            if (!ValidationUtils.isNotEmpty(number) ||
                    number.equals(getString(R.string.contact_error_phone))) {
                return;
            }
            strUrl = "tel:" + number;
        } else if (view.getId() == R.id.textViewEmail) {
            TextView textView = ((TextView) view);
            String email = textView.getText().toString();
            if (!ValidationUtils.isNotEmpty(email) ||
                    email.equals(getString(R.string.contact_error_email))) {
                return;
            }
            strUrl = "mailto:" + email;
        } else if (view.getId() == R.id.textViewAddress) {
            TextView textView = ((TextView) view);
            // URLEncoder.encode with a named charset declares a checked exception, so a failure is
            // logged and the tap dropped. Example: "1 Main St" becomes q=1+Main+St.
            try {
                String address = textView.getText().toString();
                if (!ValidationUtils.isNotEmpty(address) ||
                        address.equals(getString(R.string.contact_error_address))) {
                    return;
                }
                strUrl = "http://maps.google.com/?q=" + URLEncoder.encode(address, "UTF-8");
            } catch (Exception e) {
                AppUtils.logException(e);
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(strUrl));
        // The view intent is started only when some app can resolve it.
        if (ValidationUtils.canResolveIntent(intent)) {
            startActivity(intent);
        }
    }

    /**
     * Works on a copied list rather than the store directly, so getCount and getItem stay
     * consistent with each other until the next refresh.
     */
    private class ContactsAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Contact> contacts;
        private View.OnClickListener clickListener;

        public ContactsAdapter(ContactsActivity context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contacts = new ArrayList<>();
            clickListener = context;
            notifyDataSetChanged();
        }

        /**
         * Copies the store's list before telling the ListView, so every refresh, including the one
         * in the constructor, reflects the current contacts.
         */
        @Override
        public void notifyDataSetChanged() {
            contacts.clear();
            contacts.addAll(AtopediaDataStore.getInstance().getContacts());
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return contacts.size();
        }

        @Override
        public Object getItem(int position)
        {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Positions double as ids; the real contact id travels in the button tags instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // New rows get a ViewHolder and their click listeners once; recycled rows reuse both
            // through the view tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.itemview_contact, parent, false);

                // Add ViewHolder
                ViewHolder holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.textViewName);
                holder.phoneView = (TextView)convertView.findViewById(R.id.textViewPhone);
                holder.phoneView.setOnClickListener(clickListener);
                holder.emailView = (TextView)convertView.findViewById(R.id.textViewEmail);
                holder.emailView.setOnClickListener(clickListener);
                holder.addressView = (TextView)convertView.findViewById(R.id.textViewAddress);
                holder.addressView.setOnClickListener(clickListener);
                holder.editButton = (ImageButton)convertView.findViewById(R.id.buttonEdit);
                holder.deleteButton = (ImageButton)convertView.findViewById(R.id.buttonDelete);
                holder.photoView = (ImageView)convertView.findViewById(R.id.imageViewPhoto);
                AppUtils.fitImageToDrawable(holder.photoView, R.drawable.button_photo_blue);

                convertView.setTag(holder);
            }
            Contact contact = (Contact)getItem(position);
            AppUtils.logDebug("contact : " + contact);
            ViewHolder holder = (ViewHolder)convertView.getTag();
            Long id = contact.getId();
            holder.deleteButton.setTag(id);
            holder.editButton.setTag(id);
            holder.nameView.setText(contact.getName());
            // Each field first gets its placeholder and then the real value if present, because a
            // recycled row would otherwise keep the previous contact's text; the row is enabled
            // only when the value exists and its URL scheme can be opened.
            holder.emailView.setText(R.string.contact_error_email);
            holder.emailView.setEnabled(ValidationUtils.isNotEmpty(contact.getEmail()) &&
                    ValidationUtils.canOpenUrl("mailto:"));
            if (ValidationUtils.isNotEmpty(contact.getEmail())) {
                holder.emailView.setText(contact.getEmail());
            }
            holder.phoneView.setText(R.string.contact_error_phone);
            holder.phoneView.setEnabled(ValidationUtils.isNotEmpty(contact.getPhoneNumber()) &&
                    ValidationUtils.canOpenUrl("tel:"));
            if (ValidationUtils.isNotEmpty(contact.getPhoneNumber())) {
                holder.phoneView.setText(contact.getPhoneNumber());
            }
            holder.addressView.setText(R.string.contact_error_address);
            holder.addressView.setEnabled(ValidationUtils.isNotEmpty(contact.getAddress()) &&
                    ValidationUtils.canOpenUrl("http://maps.google.com/?q="));
            if (ValidationUtils.isNotEmpty(contact.getAddress())) {
                holder.addressView.setText(contact.getAddress());
            }
            loadMiniPhoto(contact.getUrlPhoto(), R.drawable.button_photo_white, R.drawable.button_photo_blue, holder.photoView);

            return convertView;
        }

        /**
         * Caches a row's child views so recycled rows skip repeated findViewById calls.
         */
        private class ViewHolder {
            TextView nameView;
            TextView phoneView;
            TextView emailView;
            TextView addressView;
            ImageView photoView;
            ImageButton editButton;
            ImageButton deleteButton;
        }
    }
}
