/*
 * Shows the stored persons in a grid followed by one extra "other" cell, and turns taps on a
 * person's controls into PersonActivity or FollowActivity launches that carry the person's id plus
 * module and mode extras. PersonsAdapter copies the person list from AtopediaDataStore each time
 * its notifyDataSetChanged runs, at construction and on every onResume, and it sets each person's
 * id as the tag of that cell's buttons. onClick and the public button handlers read the id back
 * from the clicked view's tag. On tablets a cell also wires five image shortcut buttons to onClick
 * and shows the treatments for the person's closest date.
 */
package com.lorlaro.atopedia.activity.follow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.activity.follow.contacts.ContactsActivity;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.treatment.Treatment;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PersonsActivity extends BaseActivity implements View.OnClickListener {

    private GridView gridView;

    /**
     * Kept as a field so onResume can reload the grid.
     */
    private PersonsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout
        setContentView(R.layout.activity_persons);

        // Title
        setTitle(R.string.actionbar_follow);

        // Interface attributes
        gridView = (GridView) findViewById(R.id.gridView);

        // Adapter
        adapter = new PersonsAdapter(this);
        // From here on the grid asks the adapter for its count and views, so the adapter must
        // already hold its list, which its constructor ensures.
        gridView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload the persons
        adapter.notifyDataSetChanged();
    }

    //region Interface callbacks - Buttons

    public void buttonAddClicked(View view) {
        // Logs the event with no parameters, then opens PersonActivity without EXTRAS_PERSON_ID,
        // unlike the name tap in onClick, which passes the id of an existing person.
        analytics.logEvent("AccompagnerAjouterPersonne", null);

        Intent intent = new Intent(PersonsActivity.this,PersonActivity.class);
        startActivity(intent);
    }

    public void buttonContactsClicked(View view) {
        // Launch analytics
        analytics.logEvent("AccompagnerNumero", null);

        Intent intent = new Intent(PersonsActivity.this, ContactsActivity.class);
        startActivity(intent);
    }


    public void buttonEventsPersonsClicked(View view) {
        // The tag must be the Long person id set in getView; a view with no tag would fail this
        // unboxing cast.
        long id = (long) view.getTag();

        Intent intent = new Intent(PersonsActivity.this, FollowActivity.class);
        intent.putExtra("EXTRAS_PERSON_ID", id);
        // Module 1 with mode 1 is the same pair of extras that onClick sends for imageButtonList.
        intent.putExtra("EXTRAS_MODULE", 1);
        intent.putExtra("EXTRAS_MODE", 1);
        startActivity(intent);
    }

    public void buttonTreatmentsPersonsClicked(View view) {
        long id = (long) view.getTag();

        Intent intent = new Intent(PersonsActivity.this, FollowActivity.class);
        intent.putExtra("EXTRAS_PERSON_ID", id);
        // Module 2 with mode 1 is the same pair of extras that onClick sends for
        // imageButtonTreatment.
        intent.putExtra("EXTRAS_MODULE", 2);
        intent.putExtra("EXTRAS_MODE", 1);
        startActivity(intent);
    }

    // Handles clicks on the person's name and, on tablets, on the shortcut buttons
    @Override
    public void onClick(View view) {
        // Every view that gets this listener from the adapter has its tag set to the person's id
        // in getView before the cell is shown.
        long personId = (Long) view.getTag();

        AppUtils.logDebug("tag de la vue " + view + " = " + view.getTag());

        // Only dispatches when ValidationUtils accepts the id; otherwise the tap does nothing.
        if (ValidationUtils.isNotEmpty(personId)) {

            if (view.getId() == R.id.buttonName) {
                Intent intent = new Intent(PersonsActivity.this, PersonActivity.class);
                intent.putExtra("EXTRAS_PERSON_ID", personId);
                startActivity(intent);
            } else if (view.getId() == R.id.imageButtonList) {
                Intent intent = new Intent(PersonsActivity.this, FollowActivity.class);
                intent.putExtra("EXTRAS_PERSON_ID", personId);
                intent.putExtra("EXTRAS_MODULE", 1);
                intent.putExtra("EXTRAS_MODE", 1);
                startActivity(intent);
            } else if (view.getId() == R.id.imageButtonCalendar) {
                Intent intent = new Intent(PersonsActivity.this, FollowActivity.class);
                intent.putExtra("EXTRAS_PERSON_ID", personId);
                intent.putExtra("EXTRAS_MODULE", 1);
                intent.putExtra("EXTRAS_MODE", 2);
                startActivity(intent);
            } else if (view.getId() == R.id.imageButtonFollow) {
                Intent intent = new Intent(PersonsActivity.this, FollowActivity.class);
                intent.putExtra("EXTRAS_PERSON_ID", personId);
                intent.putExtra("EXTRAS_MODULE", 1);
                intent.putExtra("EXTRAS_MODE", 3);
                startActivity(intent);
            } else if (view.getId() == R.id.imageButtonScorad) {
                Intent intent = new Intent(PersonsActivity.this, FollowActivity.class);
                intent.putExtra("EXTRAS_PERSON_ID", personId);
                intent.putExtra("EXTRAS_MODULE", 1);
                intent.putExtra("EXTRAS_MODE", 4);
                startActivity(intent);
            } else if (view.getId() == R.id.imageButtonTreatment) {
                Intent intent = new Intent(PersonsActivity.this, FollowActivity.class);
                intent.putExtra("EXTRAS_PERSON_ID", personId);
                intent.putExtra("EXTRAS_MODULE", 2);
                intent.putExtra("EXTRAS_MODE", 1);
                startActivity(intent);
            }
        }
    }

    //endregion

    //region Adapter

    private class PersonsAdapter extends BaseAdapter {

        /**
         * Caches the child lookups of a person cell and is stored as that cell's tag. Cells of the
         * "other" layout carry no tag, and getView relies on this difference when deciding whether
         * a recycled view can be reused.
         */
        private class ViewHolder {
            Button nameButton;
            Button eventsButton;
            Button treatmentsButton;

            ImageButton listButton;
            ImageButton calendarButton;
            ImageButton followButton;
            ImageButton scoradButton;
            ImageButton treatmentButton;

            TextView emptyText;
            LinearLayout treatmentLayout;
            ImageView treatmentImage;
            TextView dateText;
            TextView treatmentText;
            TextView otherText;
            TextView commentText;

            ImageView photo;
        }

        private LayoutInflater inflater;

        /**
         * A local copy of the store's list, so getCount and getItem stay consistent with each
         * other between refreshes.
         */
        private List<Person> persons;

        /**
         * Holds the activity itself, so that taps on cell buttons reach PersonsActivity.onClick.
         */
        private View.OnClickListener clickListener;

        public PersonsAdapter(PersonsActivity activity) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            persons = new ArrayList<Person>();

            clickListener = activity;

            // Fills the list before the grid first asks for the count.
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            // Clears the list before copying, so each refresh replaces the contents rather than
            // adding duplicate persons.
            persons.clear();
            persons.addAll(AtopediaDataStore.getInstance().getPersons());

            // Called only after the list is updated, so the grid redraws from the new data.
            super.notifyDataSetChanged();

            // Analytics user properties
            FirebaseAnalytics.getInstance(PersonsActivity.this).setUserProperty("personnesAjoutees", String.valueOf(AtopediaDataStore.getInstance().getPersons().size()));
            // The birth-date property comes from the last person in the store's list. For example,
            // with three persons the count property becomes "3" and the date comes from the third
            // person. If the list is empty or that person has no birth date, this call leaves the
            // property unchanged.
            Date date = null;
            List<Person> allPerson=AtopediaDataStore.getInstance().getPersons();
            if (allPerson!=null&&allPerson.size()>0) {
                date = allPerson.get(allPerson.size()-1).getBirthDate();
            }
            if (date!=null) {
                FirebaseAnalytics.getInstance(PersonsActivity.this).setUserProperty("dateDeNaissance", AtopediaApplication.formatDateForAnalytics(date.getTime()));
            }
        }

        @Override
        public int getCount() {
            // With two persons the count is 3: positions 0 and 1 are persons and position 2 is the
            // "other" cell.
            return persons.size() + 1; // + 1 is for Other select
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the trailing "other" position, so only person positions may be cast
            // to Person.
            return position < persons.size() ? persons.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it does not follow a person across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == getCount() - 1) { // Last item is for Other select
                // A recycled view that has a tag is a person cell, so the "other" cell needs a
                // fresh inflate.
                if (convertView == null || convertView.getTag() != null) {
                    convertView = inflater.inflate(R.layout.itemview_other, parent, false);
                }
            } else {
                // The reverse check: the view is reused as a person cell only if it already
                // carries a ViewHolder.
                if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                    convertView = inflater.inflate(R.layout.itemview_person, parent, false);

                    ViewHolder holder = new ViewHolder();
                    holder.nameButton = (Button) convertView.findViewById(R.id.buttonName);
                    holder.eventsButton = (Button) convertView.findViewById(R.id.buttonEventsHome);
                    holder.treatmentsButton = (Button) convertView.findViewById(R.id.buttonTreatmentsHome);

                    holder.listButton = (ImageButton) convertView.findViewById(R.id.imageButtonList);
                    holder.calendarButton = (ImageButton) convertView.findViewById(R.id.imageButtonCalendar);
                    holder.followButton = (ImageButton) convertView.findViewById(R.id.imageButtonFollow);
                    holder.scoradButton = (ImageButton) convertView.findViewById(R.id.imageButtonScorad);
                    holder.treatmentButton = (ImageButton) convertView.findViewById(R.id.imageButtonTreatment);

                    holder.emptyText = (TextView) convertView.findViewById(R.id.textViewEmpty);
                    holder.treatmentLayout = (LinearLayout) convertView.findViewById(R.id.layoutTreatment);
                    holder.treatmentImage = (ImageView) convertView.findViewById(R.id.imageViewTreatment);
                    holder.dateText = (TextView) convertView.findViewById(R.id.textViewDate);
                    holder.treatmentText = (TextView) convertView.findViewById(R.id.textViewTreatment);
                    holder.otherText = (TextView) convertView.findViewById(R.id.textViewOther);
                    holder.commentText = (TextView) convertView.findViewById(R.id.textViewComment);

                    holder.photo = (ImageView) convertView.findViewById(R.id.imageViewPhoto);
                    AppUtils.fitImageToDrawable(holder.photo, R.drawable.button_photo_blue);


                    // Listeners are attached once, when the cell is inflated. They can be shared
                    // across persons because the id travels in the tags, which are reset on every
                    // bind.
                    holder.nameButton.setOnClickListener(clickListener);

                    // On phones the image shortcut buttons get no listener from here.
                    if(isTablet()) {
                        holder.listButton.setOnClickListener(clickListener);
                        holder.calendarButton.setOnClickListener(clickListener);
                        holder.followButton.setOnClickListener(clickListener);
                        holder.scoradButton.setOnClickListener(clickListener);
                        holder.treatmentButton.setOnClickListener(clickListener);
                    }

                    convertView.setTag(holder);
                }

                Person person = (Person) getItem(position);
                ViewHolder holder = (ViewHolder) convertView.getTag();

                Long personId = person.getId();

                // Tags must be rewritten on every bind because a recycled cell still carries the
                // previous person's id.
                holder.nameButton.setTag(personId);

                if(!isTablet()) {
                    // On phones only the events and treatments buttons are tagged, for
                    // buttonEventsPersonsClicked and buttonTreatmentsPersonsClicked.
                    holder.eventsButton.setTag(personId);
                    holder.treatmentsButton.setTag(personId);
                }
                else {
                    holder.listButton.setTag(personId);
                    holder.calendarButton.setTag(personId);
                    holder.followButton.setTag(personId);
                    holder.scoradButton.setTag(personId);
                    holder.treatmentButton.setTag(personId);
                }

                holder.nameButton.setText(person.getName());

                loadMiniPhoto(person.getUrlPhoto(), R.drawable.button_photo_white, R.drawable.button_photo_blue, holder.photo);

                if (isTablet()) {
                    // Only the first key of this map is shown, and which key comes first depends
                    // on the map's iteration order.
                    Map<Date, List<Treatment>> closestTreatments = person.getClosestDateWithTreatments();
                    if (ValidationUtils.isNotEmpty(closestTreatments) && !closestTreatments.isEmpty()) {
                        holder.emptyText.setVisibility(View.GONE);
                        holder.treatmentLayout.setVisibility(View.VISIBLE);

                        Date date = closestTreatments.keySet().iterator().next();
                        List<Treatment> treatments = closestTreatments.get(date);

                        // Describes the date relative to the current time.
                        String dateDescription = DateHelper.formatRelativeDate(date, new Date());
                        holder.dateText.setText(dateDescription);
                        // Only the first treatment of that date is shown, so the list is expected
                        // to hold at least one entry.
                        holder.treatmentText.setText(treatments.get(0).getTitle());
                        holder.treatmentImage.setImageResource(treatments.get(0).getIcon());
                        // Visibility is set in both branches because a recycled cell may keep the
                        // previous person's comment state.
                        if (ValidationUtils.isNotEmpty(treatments.get(0).getComment())) {
                            holder.commentText.setVisibility(View.VISIBLE);
                            holder.commentText.setText(treatments.get(0).getComment());
                        } else {
                            holder.commentText.setVisibility(View.GONE);
                        }

                        // With three treatments, nbOther is 2, so the plural string is formatted
                        // with 2 and the layout aligns to the top to make room. With one treatment
                        // the "other" text is hidden and the content is centred vertically.
                        int nbOther = treatments.size() - 1;
                        if (nbOther > 0) {
                            holder.otherText.setVisibility(View.VISIBLE);
                            holder.otherText.setText(String.format(getResources().getQuantityString(R.plurals.follow_treatment_other, nbOther), nbOther));

                            holder.treatmentLayout.setGravity(Gravity.TOP | Gravity.LEFT);
                        }
                        else {
                            holder.otherText.setVisibility(View.GONE);

                            holder.treatmentLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        }
                    }
                    else {
                        // A person with no treatments shows the empty text instead of the
                        // treatment block.
                        holder.emptyText.setVisibility(View.VISIBLE);
                        holder.treatmentLayout.setVisibility(View.GONE);
                    }
                }
            }

            // The same variable serves both the "other" cell and person cells, so whichever view
            // was inflated or reused is returned.
            return convertView;
        }

    }

    //endregion

}
