/*
 * Lets the user create a contact or edit an existing one, including a photo taken with the camera
 * or picked from content. onCreate picks the mode from an optional contact id extra and fills the
 * form. buttonPhotoClicked and onActivityResult move the photo through CacheManager's temporary
 * files and record its state in photoChanged and photoDeleted. buttonClicked validates the fields,
 * reads those two flags to choose the stored photo path, and writes through AtopediaDataStore. The
 * request codes 42354 and 76765 must match between the intents started in buttonPhotoClicked and
 * the checks in onActivityResult.
 */
package com.lorlaro.atopedia.activity.follow.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.CacheManager;
import com.lorlaro.atopedia.core.data.Contact;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.DialogActivity;

import java.io.File;

/**
 * Activity to add/edit contact
 */
public class ContactActivity extends DialogActivity {

    private EditText nameField;
    private EditText phoneField;
    private EditText emailField;
    private EditText addressField;
    private ImageButton photoButton;
    /**
     * Contact being edited; it stays null in add mode, and the later methods use
     * isNotEmpty(contact) to tell the two modes apart.
     */
    private Contact contact;

    /**
     * Set when the saved photo is to be removed on save. It stays set while a new photo is picked,
     * which photoChanged then saves instead.
     */
    private boolean photoDeleted;
    /**
     * True once a newly taken or picked photo has been decoded and shown; buttonClicked then
     * stores the private temporary photo path instead of the contact's own.
     */
    private boolean photoChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        if (getIntent() != null
                && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("EXTRAS_CONTACT_ID")) {
            long id = getIntent().getExtras().getLong("EXTRAS_CONTACT_ID", -1);

            // Finds the stored contact by passing a placeholder built from the id to indexOf, so
            // the match relies on Contact's equals comparing what getEmpty(id) sets.
            int contactIndex = AtopediaDataStore.getInstance().getContacts().indexOf(Contact.getEmpty(id));
            // An unknown id shows an alert whose button leaves the screen, and the early return
            // skips binding the fields.
            if (contactIndex < 0) {
                showAlert(R.string.alertview_title_infos, R.string.alertview_error_contact, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
                return;
            } else {
                contact = AtopediaDataStore.getInstance().getContacts().get(contactIndex);
            }
        }

		// Without a contact this is add mode, so only one of buttonAdd and buttonEdit is left
		// visible.
		if (!ValidationUtils.isNotEmpty(contact)) {
            setTitle(R.string.actionbar_contact_add);
			findViewById(R.id.buttonEdit).setVisibility(View.GONE);
		} else {
            setTitle(R.string.actionbar_contact_edit);
			findViewById(R.id.buttonAdd).setVisibility(View.GONE);
		}

		nameField = (EditText) findViewById(R.id.editTextName);
		phoneField = (EditText) findViewById(R.id.editTextPhone);
		emailField = (EditText) findViewById(R.id.editTextEmail);
		addressField = (EditText) findViewById(R.id.editTextAddress);
		photoButton = (ImageButton) findViewById(R.id.imageButtonPhoto);
        AppUtils.fitImageToDrawable(photoButton, R.drawable.button_photo_blue);

        // Update form with Contact data
        if (ValidationUtils.isNotEmpty(contact)) {
            if (ValidationUtils.isNotEmpty(contact.getName())) {
                nameField.setText(contact.getName());
            }
            if (ValidationUtils.isNotEmpty(contact.getPhoneNumber())) {
                phoneField.setText(contact.getPhoneNumber());
            }
            if (ValidationUtils.isNotEmpty(contact.getEmail())) {
                emailField.setText(contact.getEmail());
            }
            if (ValidationUtils.isNotEmpty(contact.getAddress())) {
                addressField.setText(contact.getAddress());
            }
            loadMiniPhoto(contact.getUrlPhoto(), R.drawable.button_photo_blue, R.drawable.button_photo_white, photoButton);
        }
	}

	/**
	 * Offers take and choose, plus delete only when there is a photo to act on: a freshly loaded
	 * one, or an existing contact's saved one. Example: a new contact with no picked photo sees
	 * two choices, so index 2 cannot occur.
	 */
	public void buttonPhotoClicked(View button) {

        int[] choices;
        if (!photoChanged
                && (!ValidationUtils.isNotEmpty(contact) ||!ValidationUtils.isNotEmpty(contact.getUrlPhoto()))) {
            choices = new int[] {
                R.string.photo_to_take,
                R.string.photo_to_choose
            };
        } else {
            choices = new int[] {
                R.string.photo_to_take,
                R.string.photo_to_choose,
                R.string.photo_to_delete
            };

        }
        showChoice(R.string.contact_photo, choices,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        if (index == 0) {
                            // Take photo
                            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // When this cache file is available the camera writes its output
                            // there, and onActivityResult reads the same file back.
                            File cacheFile = CacheManager.getInstance().getTemporaryPhoto();
                            if (ValidationUtils.isNotEmpty(cacheFile)) {
                                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cacheFile));
                            }
                            // The intent is started only if some activity can handle it; otherwise
                            // the tap does nothing.
                            if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(takePhotoIntent, 42354);
                            }
                        } else if (index == 1) {
                            // Choose photo
                            Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            pickPhotoIntent.setType("image/*");
                            pickPhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            if (pickPhotoIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(pickPhotoIntent, 76765);
                            }
                        } else if (index == 2) {
                            // Delete photo
                            if (!ValidationUtils.isNotEmpty(contact)) {
                                // Reset default photo
                                photoButton.setImageResource(R.drawable.button_photo_white);
                                // In add mode there is no saved photo, so clearing the picked one
                                // returns to the blank state with both flags off.
                                photoChanged = false;
                                photoDeleted = false;
                            } else if (photoChanged) {
                                // Reset to original contact photo, unless it was deleted
                                Bitmap bitmap = photoDeleted ? null : CacheManager.getInstance().loadScaledBitmap(contact.getUrlPhoto());
                                if (ValidationUtils.isNotEmpty(bitmap)) {
                                    photoButton.setImageBitmap(bitmap);
                                } else {
                                    photoButton.setImageResource(R.drawable.button_photo_white);
                                }
                                photoChanged = false;
                            } else {
                                // Delete photo
                                photoButton.setImageResource(R.drawable.button_photo_white);
                                photoChanged = false;
                                // Marks the saved photo for removal; buttonClicked then stores a
                                // null photo path.
                                photoDeleted = true;
                            }
                        }
                    }
                });
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logDebug("requestCode=" + requestCode +
                " resultCode=" + resultCode +
                " Data=" + (data != null ? data.getExtras() : "null"));
        // uri stays null when the result was cancelled, had another request code or carried no
        // data, and then nothing else happens.
        Uri uri = null;
        if (requestCode == 76765 &&
                resultCode == RESULT_OK) {
            AppUtils.logDebug("Retrieve photo with succes");
            if (data != null && data.getData() != null) {
                uri = data.getData();
            }
        } else if (requestCode == 42354 &&
                resultCode == RESULT_OK) {
            AppUtils.logDebug("Take photo with succes");
            // The camera result is read from the file passed as EXTRA_OUTPUT, not from the
            // returned intent.
            File cacheFile = CacheManager.getInstance().getTemporaryPhoto();
            if (ValidationUtils.isNotEmpty(cacheFile)) {
                uri = Uri.fromFile(cacheFile);
            }
        }

        if (ValidationUtils.isNotEmpty(uri)) {
            // Importing and scaling run on a background thread while a progress indicator shows;
            // showBitmap hides it again whatever the outcome.
            showProgress(R.string.hud_loading);

            new AsyncTask<Uri,Void,Bitmap>() {

                @Override
                protected Bitmap doInBackground(Uri... params) {
                    return loadBitmap(params);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    showBitmap(bitmap);
                }

                // Copies the image at the uri into the private temporary photo with importPhoto,
                // then decodes a scaled bitmap from that file; buttonClicked later saves that same
                // file's path.
                protected Bitmap loadBitmap(Uri... params) {
                    Bitmap bitmap = null;
                    if (params.length > 0) {
                        Uri uri = params[0];
                        CacheManager.getInstance().importPhoto(uri);
                        File cacheFile = CacheManager.getInstance().getPrivateTemporaryPhoto();
                        bitmap = CacheManager.getInstance().loadScaledBitmap(cacheFile.getPath());
                    }
                    return bitmap;
                }

                // photoChanged is set only when decoding returned a bitmap, so a failed import
                // leaves the previous photo and flags as they were.
                protected void showBitmap(Bitmap bitmap) {
                    if (ValidationUtils.isNotEmpty(bitmap)) {
                        photoButton.setImageBitmap(bitmap);
                        photoChanged = true;
                    }
                    hideProgress();
                }

            }.execute(uri);
        }
    }

	/**
	 * Name is required; phone and email are checked only when filled in. Example: an empty email
	 * passes, while a non-empty one failing isValidEmail stops the save with a warning.
	 */
	public void buttonClicked(View button) {
		String name = nameField.getText().toString();
		if (!ValidationUtils.isNotEmpty(name)) {
			showAlert(R.string.alertview_title_warning, R.string.error_name_format);
			return;
		}
        String phone = phoneField.getText().toString();
        if (!ValidationUtils.isEmpty(phone) &&
                !ValidationUtils.isValidPhone(phone)) {
            showAlert(R.string.alertview_title_warning, R.string.error_phone_format);
            return;
        }
        String email = emailField.getText().toString();
        if (!ValidationUtils.isEmpty(email) &&
                !ValidationUtils.isValidEmail(email)) {
            showAlert(R.string.alertview_title_warning, R.string.error_email_format);
            return;
        }
		String address = addressField.getText().toString();

        String oldPhotoPath = null;
        if (ValidationUtils.isNotEmpty(contact)) {
            oldPhotoPath = contact.getUrlPhoto();
        }

        // By default the saved path is kept, a deletion stores null, and a newly loaded photo
        // overrides both with the private temporary file. Example: deleting and then picking a new
        // photo leaves both flags true, and the new path wins.
        String photoPath = photoDeleted ? null : oldPhotoPath;
        if (photoChanged) {
            photoPath = CacheManager.getInstance().getPrivateTemporaryPhoto().getPath();
        }

        // Existing contacts are updated by id and new ones added; the activity then closes, and
        // the list screen re-reads the store in its onResume.
        if (ValidationUtils.isNotEmpty(this.contact)) {
			AtopediaDataStore.getInstance().updateContact(this.contact.getId(),
                    name, phone, email, address, photoPath);
		} else {
			AtopediaDataStore.getInstance().addContact(
                    name, phone, email, address, photoPath);
		}
        finish();
	}
}
