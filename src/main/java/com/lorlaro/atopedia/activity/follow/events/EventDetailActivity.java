/*
 * Shows one event of the current person in a dialog-style screen. Each time the screen resumes, it
 * finds the event whose id came in the intent among that person's events, builds a text summary
 * and enables one photo button for each photo URL that is not empty. The button handlers read the
 * person and event fields that this lookup sets. They open the gallery or the edit screen with the
 * event id, or remove the event after the user confirms.
 */
package com.lorlaro.atopedia.activity.follow.events;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.DialogActivity;

public class EventDetailActivity extends DialogActivity {

    /**
     * Both fields are set by displayEvent and read later by the button handlers.
     */
    private Person person;
    private Event event;

    private TextView titleView;
    private TextView detailView;

    /**
     * Each photo button's tag holds its photo URL, and buttonPhotoClicked sends that URL to the
     * gallery.
     */
    private ImageButton photoButton1;
    private ImageButton photoButton2;
    private ImageButton photoButton3;

    private LinearLayout photoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_detail);
        setTitle(R.string.actionbar_event);

        titleView = (TextView) findViewById(R.id.textViewName);
        detailView = (TextView) findViewById(R.id.textViewDetail);
        photoButton1 = (ImageButton) findViewById(R.id.imageButtonPhoto1);
        photoButton2 = (ImageButton) findViewById(R.id.imageButtonPhoto2);
        photoButton3 = (ImageButton) findViewById(R.id.imageButtonPhoto3);
        photoLayout = (LinearLayout) findViewById(R.id.layoutPhoto);

        // The buttons show the blue placeholder until displayEvent loads their thumbnails.
        AppUtils.fitImageToDrawable(photoButton1, R.drawable.button_photo_blue);
        AppUtils.fitImageToDrawable(photoButton2, R.drawable.button_photo_blue);
        AppUtils.fitImageToDrawable(photoButton3, R.drawable.button_photo_blue);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the lookup on every resume rebuilds the screen from the data store, so changes
        // made in the edit screen appear on return.
        displayEvent();
    }

    /** Looks up the event passed in the intent and fills the title, details and photo buttons. */
    public void displayEvent() {
        // The person is read again from the shared store each time rather than kept from onCreate.
        person = AtopediaDataStore.getInstance().currentPerson;

        // The event is looked up again only when the intent carries an event id.
        if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("EXTRAS_EVENT_ID")) {

            long id = this.getIntent().getExtras().getLong("EXTRAS_EVENT_ID", -1);
            // indexOf is given a probe event built from the id, so finding the match depends on
            // how Event compares instances.
            final int pos = person.getEvents().indexOf(Event.getEmpty(id));

            // If the event is not found, an alert is shown and dismissing it goes back. The return
            // stops the views from being filled with a missing event.
            if (pos < 0) {
                this.showAlert(R.string.alertview_title_infos, R.string.alertview_error_event, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventDetailActivity.this.onBackPressed();
                    }
                });
                return;
            }

            event = person.getEvents().get(pos);
            AppUtils.logDebug(event.toString());
        }

        titleView.setText(event.getTitle());

        StringBuilder detailBuilder = new StringBuilder();

        // The summary has the date line and a blank line, then the detail and a blank line if
        // there is one, then the comment heading followed by the comment or the empty-comment
        // text.
        detailBuilder.append(getString(R.string.event_detail_date) + " " + DateHelper.formatDateRes(event.getStartDate(), R.string.format_date_ddmmyyyyhhmm));
        detailBuilder.append("\n");
        detailBuilder.append("\n");

        if(ValidationUtils.isNotEmpty(event.getDetail())) {
            detailBuilder.append(event.getDetail());
            detailBuilder.append("\n");
            detailBuilder.append("\n");
        }

        detailBuilder.append(getString(R.string.event_add_comment) + " :");
        detailBuilder.append("\n");
        if(ValidationUtils.isNotEmpty(event.getComment())) {
            detailBuilder.append(event.getComment());
        } else {
            detailBuilder.append(getString(R.string.event_detail_empty_comment));
        }

        detailView.setText(detailBuilder.toString());

        // A button is enabled only when its URL is not empty. Its tag is set even when the URL is
        // empty, and the row-hiding check below reads these enabled states.
        photoButton1.setEnabled(ValidationUtils.isNotEmpty(event.getUrlPhoto1()));
        photoButton1.setTag(event.getUrlPhoto1());
        loadMiniPhoto(event.getUrlPhoto1(), R.drawable.button_photo_white, R.drawable.button_photo_blue, photoButton1);

        photoButton2.setEnabled(ValidationUtils.isNotEmpty(event.getUrlPhoto2()));
        photoButton2.setTag(event.getUrlPhoto2());
        loadMiniPhoto(event.getUrlPhoto2(), R.drawable.button_photo_white, R.drawable.button_photo_blue, photoButton2);

        photoButton3.setEnabled(ValidationUtils.isNotEmpty(event.getUrlPhoto3()));
        photoButton3.setTag(event.getUrlPhoto3());
        loadMiniPhoto(event.getUrlPhoto3(), R.drawable.button_photo_white, R.drawable.button_photo_blue, photoButton3);

        // Only on phones, and only when all three photos are missing, is the photo row removed.
        // Tablets always keep it, and it comes back once a photo is added.
        if(!isTablet() && !photoButton1.isEnabled() && !photoButton2.isEnabled() && !photoButton3.isEnabled()) {
            photoLayout.setVisibility(View.GONE);
        } else {
            photoLayout.setVisibility(View.VISIBLE);
        }
    }

    public void buttonPhotoClicked(View view) {
        // The gallery opens only if at least one photo URL exists. The tapped button's tag picks
        // the gallery's starting photo.
        if (ValidationUtils.isNotEmpty(event) && (ValidationUtils.isNotEmpty(event.getUrlPhoto1()) || ValidationUtils.isNotEmpty(event.getUrlPhoto2()) || ValidationUtils.isNotEmpty(event.getUrlPhoto3()))) {
            Intent intent = new Intent(this, EventGalleryActivity.class);
            intent.putExtra("EXTRAS_EVENT_ID", event.getId());
            intent.putExtra("EXTRAS_PHOTO", (String) view.getTag());
            startActivity(intent);
        }
    }

    public void buttonEditClicked(View view) {
        if (ValidationUtils.isNotEmpty(event)) {
            Intent intent = new Intent(this, EventEditActivity.class);
            intent.putExtra("EXTRAS_EVENT_ID", event.getId());
            startActivity(intent);
        }
    }

    public void buttonDeleteClicked(View view) {

        if(ValidationUtils.isNotEmpty(event) && ValidationUtils.isNotEmpty(person)) {

            // The confirmation names the event by its title and its start date written out in
            // full.
            showConfirm(getString(R.string.alertview_title_warning), String.format(getString(R.string.alertview_delete_event), event.getTitle(), DateHelper.formatDateRes(event.getStartDate(), R.string.format_date_eeeeddmmmmyyyy)), R.string.button_yes, R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        // On Yes, the event is removed from the store by person id and event id,
                        // and the screen closes.
                        AtopediaDataStore.getInstance().removeEvent(person.getId(), event.getId());
                        EventDetailActivity.this.finish();
                    }
                }
            });
        }
    }
}
