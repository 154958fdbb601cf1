/*
 * Shows one treatment of the current person, with its icon, its title and a text block covering
 * the remaining or elapsed time, frequency, duration and comment, and offers edit and delete. The
 * treatment is looked up by the id in the EXTRAS_TREATMENT_ID extra. displayTreatment runs on
 * every onResume, so the screen is rebuilt on returning from TreatmentEditActivity, which receives
 * the same extra. Deleting asks for confirmation first, then removes the treatment through
 * AtopediaDataStore and finishes the activity.
 */
package com.lorlaro.atopedia.activity.follow.treatments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.Treatment;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.DialogActivity;

import java.util.Calendar;
import java.util.Date;

public class TreatmentDetailActivity extends DialogActivity {

    /**
     * Set by displayTreatment and read by the edit and delete handlers, which check them before
     * use.
     */
    private Person person;
    private Treatment treatment;

    private ImageView iconView;
    private TextView nameView;
    private TextView detailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_treatment_detail);
        this.setTitle(R.string.actionbar_treatment);

        this.iconView = (ImageView) this.findViewById(R.id.imageViewIcon);
        this.nameView = (TextView) this.findViewById(R.id.textViewName);
        this.detailView = (TextView) this.findViewById(R.id.textViewDetail);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.displayTreatment();
    }

    public void displayTreatment() {
        this.person =  AtopediaDataStore.getInstance().currentPerson;

        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            if (this.getIntent().getExtras().containsKey("EXTRAS_TREATMENT_ID")) {
                final long id = this.getIntent().getExtras().getLong("EXTRAS_TREATMENT_ID", -1);

                // Finds the position of the list element equal to the placeholder
                // Treatment.getEmpty(id); an id not in the list gives -1.
                final int index = this.person.getTreatments().indexOf(Treatment.getEmpty(id));

                if (index >= 0) {
                    this.treatment = this.person.getTreatments().get(index);
                    AppUtils.logDebug(this.treatment.toString());
                } else {
                    // When no treatment matches, an alert is shown and dismissing it goes back;
                    // the return skips the binding below, which needs treatment.
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TreatmentDetailActivity.this.onBackPressed();
                        }
                    };

                    this.showAlert(R.string.alertview_title_infos, R.string.alertview_error_treatment, listener);
                    return;
                }
            }
        }

        // Bind Values
        this.iconView.setImageResource(this.treatment.getIcon());
        this.nameView.setText(this.treatment.getTitle());

        // Today without time
        final Date today = new Date();

        final Calendar todayCalendar = DateHelper.getCalendar();
        todayCalendar.clear();
        todayCalendar.set(Calendar.YEAR, today.getYear() + 1900);
        todayCalendar.set(Calendar.MONTH, today.getMonth());
        todayCalendar.set(Calendar.DAY_OF_MONTH, today.getDate());

        // info elapsed time
        String elapsedString = getString(R.string.treatement_detail_elapsed_futur);
        if (this.treatment.getEndDate().before(todayCalendar.getTime())) {
            elapsedString = getString(R.string.treatement_detail_elapsed_past);
        }

        String elapsedTime = "";

        AppUtils.logDebug("Start " + DateHelper.formatDateRes(this.treatment.getStartDate(),R.string.format_date_ddmmyyyyhhmm) +
                " End " + DateHelper.formatDateRes(this.treatment.getEndDate(),R.string.format_date_ddmmyyyyhhmm) +
                " Now " + DateHelper.formatDateRes(todayCalendar.getTime(), R.string.format_date_ddmmyyyyhhmm));


        // The gap between the end date and today's midnight, in days of 86,400,000 ms each; the
        // sign is dropped because the past or future wording was already chosen. An end 36 hours
        // after midnight gives 1.5 days.
        final long differenceTime = this.treatment.getEndDate().getTime() - todayCalendar.getTime().getTime();
        // milliseconds per day
        float remainingDay = differenceTime / 86400000f;
        remainingDay = Math.abs(remainingDay);

        // if remainingDay < 1week
        if(remainingDay < 7) {
            if(remainingDay < 1) {
                remainingDay = 1;
            }
            AppUtils.logDebug("Day : " + remainingDay + " ceils " + Math.ceil(remainingDay) + " floor " + Math.floor(remainingDay) + " round " + Math.round(remainingDay));
            int roundDay = Math.round(remainingDay);
            // elapsedString has a placeholder, filled with the number and the plural unit chosen
            // for that number.
            elapsedTime = String.format(elapsedString, roundDay + " " + getResources().getQuantityString(R.plurals.unit_day, roundDay));
        }

        // if remainingDay >= 1week && remainingDay <= 30 days
        if(remainingDay >= 7 && remainingDay <= 30 ){
            final float remainingWeek = remainingDay / 7f;
            AppUtils.logDebug("Day : " + remainingDay +" Week : " + remainingWeek + " ceils " + Math.ceil(remainingWeek) + " floor " + Math.floor(remainingWeek) + " round " + Math.round(remainingWeek));
            int roundWeek = Math.round(remainingWeek);
            elapsedTime = String.format(elapsedString, roundWeek + " " + getResources().getQuantityString(R.plurals.unit_week, roundWeek));
        }

        // if remainingDay >= 30 days
        if(remainingDay >= 30 ){
            float remainingMonth= remainingDay / 30f;
            AppUtils.logDebug("Day : " + remainingDay +" Month : " + remainingMonth +" ceils " + Math.ceil(remainingMonth) + " floor " + Math.floor(remainingMonth) + " round " + Math.round(remainingMonth));
            int roundMonth = Math.round(remainingMonth);
            elapsedTime = String.format(elapsedString, roundMonth + " " + getResources().getQuantityString(R.plurals.unit_month, roundMonth));
        }

        // Builder string
        StringBuilder finalText = new StringBuilder();
        // Treatments with an INFINITE duration get no elapsed line, so their text starts with the
        // frequency heading.
        if (this.treatment.getDuration().getUnit() != DateUnit.INFINITE) {
            finalText.append(elapsedTime);
            finalText.append("\n");
            finalText.append("\n");
        }

        finalText.append(this.getString(R.string.treatement_detail_text));
        finalText.append("\n");
        finalText.append("   •   ");
        finalText.append(this.treatment.getFrequency().getTitle());
        finalText.append("\n");
        // If Multi frequency display second frequency
        if (ValidationUtils.isNotEmpty(this.treatment.getFrequency().getMultiple())) {
            finalText.append("   •   ");
            finalText.append(this.treatment.getFrequency().getSubtitle());
            finalText.append("\n");
        }

        finalText.append("   •   ");
        // An INFINITE duration shows a fixed text instead of the duration's own title.
        if (this.treatment.getDuration().getUnit() != DateUnit.INFINITE) {
            finalText.append(getString(R.string.treatement_detail_duration) + " " + this.treatment.getDuration().getTitle());
        } else {
            finalText.append(getString(R.string.treatement_detail_duration) + " " + getString(R.string.treatement_detail_infinite));
        }
        finalText.append("\n");

        finalText.append("\n");
        finalText.append(this.getString(R.string.treatement_add_comment) + " :");
        finalText.append("\n");

        if (ValidationUtils.isNotEmpty(this.treatment.getComment())) {
            finalText.append(this.treatment.getComment());
        } else {
            finalText.append(getString(R.string.treatement_detail_empty_comment));
        }

        this.detailView.setText(finalText.toString());
    }

    //region Action & Event

    public void buttonEditClicked(View sender) {
        // Sends the id under the same extra key this activity reads.
        if (ValidationUtils.isNotEmpty(this.treatment)) {
            final Intent intent = new Intent(this, TreatmentEditActivity.class);
            intent.putExtra("EXTRAS_TREATMENT_ID", this.treatment.getId());
            this.startActivity(intent);
        }
    }

    public void buttonDeleteClicked(View sender) {
        // Does nothing until a treatment has been found. Only the positive button deletes, and the
        // activity then finishes, since its treatment is gone.
        if (ValidationUtils.isNotEmpty(this.treatment) && ValidationUtils.isNotEmpty(this.person)) {
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        AtopediaDataStore.getInstance().removeTreatment(TreatmentDetailActivity.this.person.getId(), TreatmentDetailActivity.this.treatment.getId());
                        TreatmentDetailActivity.this.finish();
                    }
                }
            };

            // The delete message resource is filled in with the treatment title.
            final String messageAlerte = String.format(this.getString(R.string.alertview_delete_treatment), this.treatment.getTitle());
            this.showConfirm(this.getString(R.string.alertview_title_warning), messageAlerte, R.string.button_yes, R.string.button_cancel, listener);
        }
    }

    //endregion
}
