package com.lorlaro.atopedia.activity.follow;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.CacheManager;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.DialogActivity;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Cette activity est destinée à ajouter un enfant (ou personne associée)
 * Contient :
 * <ul>
 * <li> Le nom de l'enfant
 * <li> La date de naissance de l'enfant
 * <li> La photo de l'enfant
 * </ul>
 *
 */
public class PersonActivity extends DialogActivity {


    //CHAMP DE SAISIE & BOUTONS
    private EditText nameEdit;
    /**
     * Its text is the only place the chosen birth date is held. It is parsed back when the picker
     * reopens and on validation.
     */
    private Button birthDateButton;
    private ImageButton photoButton;

    //VARIABLES
    private Person person;
    /**
     * photoDeleted stays set while a new photo is picked, so deleting that new photo keeps the
     * stored one deleted. On validation photoSelected wins.
     */
    private boolean photoSelected;
    private boolean photoDeleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);

        //On récupère l'enfant détecté
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("EXTRAS_PERSON_ID")) {
            // A missing id reads as -1. A person stays null when there is no extra, and null means
            // creation mode everywhere below.
            long id = getIntent().getExtras().getLong("EXTRAS_PERSON_ID", -1L);
            Person empty = Person.getEmpty(id);
            int index = AtopediaDataStore.getInstance().getPersons().indexOf(empty);
            if (index < 0) {
                //On signale une erreur si l'enfant n'a pas été retrouvé
                showAlert(R.string.alertview_title_infos, R.string.alertview_error_person, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
                // Leaves onCreate before the fields are bound. The alert's button backs out of the
                // screen.
                return;
            }

            person = AtopediaDataStore.getInstance().getPersons().get(index);

        }

        //On détecte si on vient d'ajouter un enfant ou d'en modifier un


        //Dans le cas d'une création
        if (!ValidationUtils.isNotEmpty(person)) {
            //Titre
            setTitle(R.string.actionbar_person_add);

            //Boutons
            findViewById(R.id.buttonEdit).setVisibility(View.GONE);
            findViewById(R.id.buttonDelete).setVisibility(View.GONE);
        }

        //Dans le cas d'une modification
        else {
            //Titre
            setTitle(R.string.actionbar_person_edit);

            //Boutons
            findViewById(R.id.buttonAdd).setVisibility(View.GONE);
        }

        //On charge les infos


        //Le nom
        nameEdit = (EditText) findViewById(R.id.editTextName);

        //On passe à l'éditeur de date lors de l'appui sur OK
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Moves straight to the date picker on "next". Returning true consumes the action
                // so focus does not move on its own.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    v.clearFocus();
                    // birthDateButton is only assigned further down, but this runs on a later key
                    // action, after onCreate has finished.
                    buttonBirthDateClicked(birthDateButton);
                    return true;
                }
                return false;
            }
        });

        //La date de naissance
        birthDateButton = (Button) findViewById(R.id.buttonBirthDate);

        //La photo
        photoButton = (ImageButton) findViewById(R.id.imageButtonPhoto);
        AppUtils.fitImageToDrawable(photoButton, R.drawable.button_photo_blue);


        //Dans le cas d'une modification
        if (ValidationUtils.isNotEmpty(person)) {
            //Le nom
            if (ValidationUtils.isNotEmpty(person.getName()))
                nameEdit.setText(person.getName());

            //La date de naissance
            if (ValidationUtils.isNotEmpty(person.getBirthDate()))
                birthDateButton.setText(DateHelper.formatDateRes(person.getBirthDate(), R.string.format_date_ddmmyyyy));

            //La photo
            loadMiniPhoto(person.getUrlPhoto(), R.drawable.button_photo_blue, R.drawable.button_photo_white, photoButton);
        }

    }

    /**
     * Selection de la date de naissance
     * @param sender
     */
    public void buttonBirthDateClicked(View sender) {
        //Construction de l'objet almanach
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = DateHelper.getCalendar();
                // clear() zeroes the time fields, so the date is midnight of the chosen day.
                // monthOfYear is 0-based, as Calendar.MONTH expects.
                calendar.clear();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                birthDateButton.setText(DateHelper.formatDateRes(calendar.getTime(), R.string.format_date_ddmmyyyy));
            }
        };

        //Configuration de la date actuelle
        Calendar calendar = DateHelper.getCalendar();
        calendar.setTime(new Date());
        Date birthDate = DateHelper.parseDate(birthDateButton.getText().toString(), this.getString(R.string.format_date_ddmmyyyy));
        if (ValidationUtils.isNotEmpty(birthDate))
            calendar.setTime(birthDate);
        Date maxDate = new Date();
        DatePickerDialog datePicker = new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Birth dates after the current moment cannot be picked.
        datePicker.getDatePicker().setMaxDate(maxDate.getTime());
        if (isTablet())
            datePicker.getDatePicker().setCalendarViewShown(true);
        else
            datePicker.getDatePicker().setCalendarViewShown(false);
        datePicker.getDatePicker().setSpinnersShown(true);
        datePicker.show();

    }

    /**
     * Ajout / modification / suppression de la photo de l'enfant
     * @param sender
     */
    public void buttonPhotoClicked(View sender) {
        //Selection du mode d'ajout de la photo
        int[] buttons;
        // Delete is offered only when a new photo was picked or the stored person already has a
        // photo URL.
        if (photoSelected || (ValidationUtils.isNotEmpty(person) && ValidationUtils.isNotEmpty(person.getUrlPhoto()))) {
            buttons = new int[]{R.string.photo_to_take, R.string.photo_to_choose, R.string.photo_to_delete};
        } else {
            buttons = new int[]{R.string.photo_to_take, R.string.photo_to_choose};
        }
        showChoice(R.string.person_photo, buttons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Prendre une photo avec l'appareil photo
                if (which == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes its full-size image to the temporary photo file, which
                    // onActivityResult reads back for request 42354.
                    File photo = CacheManager.getInstance().getTemporaryPhoto();
                    if (ValidationUtils.isNotEmpty(photo)) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photo));
                    }

                    // With no app able to handle the intent, nothing happens.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        // 42354 and 76765 must match the request codes tested in onActivityResult.
                        startActivityForResult(intent, 42354);
                    }

                }
                //Prendre une photo existante
                else if (which == 1) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, 76765);
                    }

                }
                //Supprimer la photo
                else if (which == 2) {

                    //Cas de création
                    if (!ValidationUtils.isNotEmpty(person)) {
                        photoButton.setImageResource(R.drawable.button_photo_white);
                        photoSelected = false;
                        photoDeleted = false;
                    }
                    //Cas de modification
                    else {
                        //Si la photo est une nouvelle selection
                        if (photoSelected) {
                            //On réaffiche la bonne photo, sauf si elle a été supprimée
                            Bitmap photo = photoDeleted ? null : CacheManager.getInstance().loadScaledBitmap(person.getUrlPhoto());
                            if (ValidationUtils.isNotEmpty(photo))
                                photoButton.setImageBitmap(photo);
                            else
                                photoButton.setImageResource(R.drawable.button_photo_white);
                            photoSelected = false;
                        }
                        //Sinon, on efface la photo
                        else {
                            photoButton.setImageResource(R.drawable.button_photo_white);
                            photoSelected = false;
                            // Marks the stored photo for removal; it takes effect only when the
                            // form is validated.
                            photoDeleted = true;
                        }
                    }

                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logDebug("requestCode=" + requestCode + " resultCode=" + resultCode + " Data=" + (data == null ? "null" : data.getExtras()));

        Uri chosenImageUri = null;
        //Dans le cas ou la photo a été choisie
        if (requestCode == 76765 && resultCode == Activity.RESULT_OK) {
            AppUtils.logDebug("Retrieve photo with succes");
            if (data != null && data.getData() != null) {
                chosenImageUri = data.getData();
            }
        }
        //Dans le cas ou la photo a été prise avec l'appareil photo
        else if (requestCode == 42354 && resultCode == Activity.RESULT_OK) {
            AppUtils.logDebug("Take photo with succes");
            File photo = CacheManager.getInstance().getTemporaryPhoto();
            if (ValidationUtils.isNotEmpty(photo))
                chosenImageUri = Uri.fromFile(photo);
        }

        //On décode la photo, si elle existe
        if (ValidationUtils.isNotEmpty(chosenImageUri)) {
            //Appel de la classe AsyncTask pour effectuer une action avec le mode Progress
            //On affiche le mode chargement
            showProgress(R.string.hud_loading);
            //On cree l'asyncTask au passage les parametres (Uri ... params)
            new AsyncTask<Uri, Void, Bitmap>() {

                //Fonctions du AsyncTask
                @Override
                protected Bitmap doInBackground(Uri... params) {
                    //On decode la photo en fond
                    return decodePhoto(params);
                }

                /**
                 * Cette methode est appelée une fois que la tache est terminée
                 * @param photo
                 */
                @Override
                protected void onPostExecute(Bitmap photo) {
                    //On affiche la photo
                    showPhoto(photo);

                }

                //Fonctions utilisées

                /**
                 * On decode l'image sur un background
                 * @param params
                 * @return
                 */
                protected Bitmap decodePhoto(Uri... params) {

                    Bitmap result = null;

                    if (params.length > 0) {
                        Uri chosenImageUri = params[0];

                        //On enregistre la photo
                        CacheManager.getInstance().importPhoto(chosenImageUri);

                        //On charge la photo
                        File photo = CacheManager.getInstance().getPrivateTemporaryPhoto();
                        result = CacheManager.getInstance().loadScaledBitmap(photo.getPath());
                    }
                    return result;
                }

                /**
                 * On applique la photo via interface utilisateur cette fois
                 * @param photo
                 */
                protected void showPhoto(Bitmap photo) {

                    //Si l'image existe, on l'affiche
                    if (ValidationUtils.isNotEmpty((photo)))
                    {
                        photoButton.setImageBitmap(photo);
                        photoSelected = true;
                    }

                    //On cache la barre de chargement
                    hideProgress();
                }

            }
                    .execute(chosenImageUri);
        }
    }

    /**
     * Suppression de l'enfant (après confirmation)
     * @param sender
     */
    public void buttonDeleteClicked(View sender) {
        if (ValidationUtils.isNotEmpty(person)) {

            // The person's name fills the placeholder in the confirmation text.
            final String textAlert = String.format(getString(R.string.alertview_delete_person), person.getName());

            //On demande confirmation de la suppression
            showConfirm(getString(R.string.alertview_title_warning), textAlert, R.string.button_yes, R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Only the positive button deletes; cancel leaves the screen open.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AtopediaDataStore.getInstance().removePerson(person.getId());
                        finish();
                    }
                }
            });

        }
    }

    /**
     * Validation de la création / modification de l'enfant
     * @param sender
     */
    public void buttonClicked(View sender) {

        //Validation du nom
        String name = nameEdit.getText().toString();
        //On alerte si le nom n'est pas valide
        if (!ValidationUtils.isNotEmpty(name)) {
            showAlert(R.string.alertview_title_warning, R.string.error_name_format);
            return;
        }

        //Validation de la date de naissance
        Date birthDate = DateHelper.parseDate(birthDateButton.getText().toString(), this.getString(R.string.format_date_ddmmyyyy));
        //On alerte si la date de naissance n'est pas valide
        if (!ValidationUtils.isNotEmpty(birthDate)) {
            showAlert(R.string.alertview_title_warning, R.string.error_birthdate_format);
            return;
        }

        //Validation de la photo
        String photoPath = null;
        // Precedence: stored photo, then null if deleted, then the private temporary photo if a
        // new one was picked.
        if (ValidationUtils.isNotEmpty(person))
            photoPath = person.getUrlPhoto();
        if (photoDeleted)
            photoPath = null;
        if (photoSelected) {
            File photoFile = CacheManager.getInstance().getPrivateTemporaryPhoto();
            photoPath = photoFile.getPath();
        }


        //Création
        if (!ValidationUtils.isNotEmpty(person)) {
            AtopediaDataStore.getInstance().addPerson(name, birthDate, photoPath);

            //On marque l'utilisateur avec un tag OneSignal
            OneSignal.sendTag("hasAddedPeople", "true");

        }
        //Modification
        else {
            AtopediaDataStore.getInstance().updatePerson(person.getId(), name, birthDate, photoPath);
        }

        analytics.logEvent("AccompagnerAjouterPersonneFin",null);
        finish();
    }
}
