/*
 * Base screen for the app's activities. On creation it gets a Firebase Analytics instance, applies
 * the configured locale on the splash screen, and locks orientation to portrait on phones or
 * landscape on tablets. Every setContentView overload inflates the layout and then tints the
 * custom action bar (title, subtitle, home, back and other buttons) with a color chosen from the
 * activity's package name. Helpers show alerts, confirmations, choice lists, toasts and one
 * progress dialog at a time, held in progressDialog. Photos load on AsyncTasks recorded in
 * photoTasks, which onStop cancels and clears.
 */
package com.lorlaro.atopedia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff.Mode;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.activity.HomeActivity;
import com.lorlaro.atopedia.activity.SplashActivity;
import com.lorlaro.atopedia.activity.follow.PersonsActivity;
import com.lorlaro.atopedia.activity.play.PlayActivity;
import com.lorlaro.atopedia.activity.play.coloring.DrawActivity;
import com.lorlaro.atopedia.activity.understand.UnderstandActivity;
import com.lorlaro.atopedia.core.CacheManager;
import com.lorlaro.atopedia.core.data.global.FontType;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("Registered")
public class BaseActivity extends Activity {

	/**
	 * The one progress dialog currently shown, or null; showProgress replaces it and hideProgress
	 * dismisses and clears it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Every photo task started by loadPhoto, kept so cancelPhotoTasks can cancel them; finished
	 * tasks stay here until that call clears the list.
	 */
	private List<AsyncTask<Object, Integer, Bitmap>> photoTasks = new ArrayList<>();

    protected FirebaseAnalytics analytics;

	public FirebaseAnalytics getAnalytics() {
		return analytics;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.logDebug("Creation of an Activity (" + getClass().toString()
				+ ")");

		// Obtain the FirebaseAnalytics instance analytics.
        analytics = FirebaseAnalytics.getInstance(this);

		// Only the splash screen applies the locale, and it changes the application-wide resources
		// and the default Locale, not just this activity's resources.
		if (this instanceof SplashActivity) {
			// Selection of the language
			Locale locale = new Locale(getResources().getString(
					R.string.app_locale));
			Configuration config = new Configuration();
			config.locale = locale;

			// Update configuration
			getApplicationContext()
					.getResources()
					.updateConfiguration(config,
							getBaseContext().getResources().getDisplayMetrics());
			Locale.setDefault(locale);
		}

		// isTablet reads a boolean resource, so the lock follows whichever resource qualifier
		// matched the device.
		if (!this.isTablet()) {
			// Lock to portrait orientation to phones
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// Lock to landscape orientation to tablets
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stopping cancels pending photo loads, so their results are not written into the views of
		// a screen that is no longer visible.
		cancelPhotoTasks();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		AppUtils.logDebug("Orientation change");
	}

	@Override
	public void setContentView(int layoutResID) {
		// All three setContentView overloads tint after inflation, because applyThemeColors finds
		// the action bar views with findViewById and would find nothing before the layout is set.
		super.setContentView(layoutResID);

		applyThemeColors();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);

		applyThemeColors();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);

		applyThemeColors();
	}

	@Override
	public void setTitle(int titleId) {
		this.setTitle(this.getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		// The title goes into the layout's own action bar TextView rather than the window title; a
		// layout without that view ignores the call.
		TextView textView = (TextView) findViewById(R.id.textViewActionBarTitle);
		if (ValidationUtils.isNotEmpty(textView)) {
			textView.setText(title);
		}
	}

	public void setSubtitle(int subtitleId) {
		this.setSubtitle(this.getString(subtitleId));
	}

    public void setSubtitle(CharSequence subtitle) {
		TextView textView = (TextView) findViewById(R.id.textViewActionBarSubtitle);
		if (ValidationUtils.isNotEmpty(textView)) {
			// Made visible on every call, so a subtitle view hidden by the layout appears once
			// text is given.
			textView.setVisibility(View.VISIBLE);
			textView.setText(subtitle);
		}
	}

	/**
	 * Picks one tint and one button background from the package of the concrete class: follow
	 * screens get dark blue, play screens blue, and all others light blue. Play screens also get
	 * the italic font and pixel sizes from the play_actionbar dimensions. Each view is optional
	 * and is skipped when the layout lacks it.
	 */
	private void applyThemeColors() {
		int color;
        int buttonId;
		if (this.getClass().getPackage().getName()
				.startsWith("com.lorlaro.atopedia.activity.follow")) {
			color = R.color.atopedia_blue_dark;
			buttonId = R.drawable.button_blue_dark;
		} else if (this.getClass().getPackage().getName()
				.startsWith("com.lorlaro.atopedia.activity.play")) {
			color = R.color.atopedia_blue;
			buttonId = R.drawable.button_blue;
		} else {
			color = R.color.atopedia_blue_light;
			buttonId = R.drawable.button_blue_light;
		}

		TextView textViewTitle = (TextView) findViewById(R.id.textViewActionBarTitle);
		if (ValidationUtils.isNotEmpty(textViewTitle)) {
			textViewTitle.setTextColor(getResources().getColor(color));

			if (this.getClass().getPackage().getName()
					.startsWith("com.lorlaro.atopedia.activity.play")) {
				textViewTitle.setTypeface(FontType.ITALIC.getTypeFace());
				textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
						R.dimen.play_actionbar_title_textsize));
			}
		}

		TextView subtitleView = (TextView) findViewById(R.id.textViewActionBarSubtitle);
		if (ValidationUtils.isNotEmpty(subtitleView)) {
			// Padding is saved because setting a background resource can replace it with the
			// drawable's own padding; it is restored after the background is set.
			int left = subtitleView.getPaddingLeft();

			int top = subtitleView.getPaddingTop();
			int right = subtitleView.getPaddingRight();
			int bottom = subtitleView.getPaddingBottom();

			subtitleView.setBackgroundResource(buttonId);

			if (this.getClass().getPackage().getName()
					.startsWith("com.lorlaro.atopedia.activity.play")) {
				subtitleView.setTypeface(FontType.ITALIC.getTypeFace());
				subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
						R.dimen.play_actionbar_text_textsize));
			}
			subtitleView.setPadding(left, top, right, bottom);
		}

		// Color the home button
		ImageButton buttonHome = (ImageButton) findViewById(R.id.buttonHome);
		if (ValidationUtils.isNotEmpty(buttonHome)) {
			buttonHome.setColorFilter(getResources().getColor(color),
					Mode.SRC_ATOP);
			// Top-level section screens hide the home button: GONE on tablets frees its space,
			// while INVISIBLE on phones keeps the bar layout unchanged.
			if (this instanceof UnderstandActivity
					|| this instanceof PersonsActivity
					|| this instanceof PlayActivity) {
				if (isTablet())
					buttonHome.setVisibility(View.GONE);
				else
					buttonHome.setVisibility(View.INVISIBLE);
			}
		}

		// Color the back button
		ImageButton backButton = (ImageButton) findViewById(R.id.buttonBack);
		if (ValidationUtils.isNotEmpty(backButton)) {
			backButton.setColorFilter(getResources().getColor(color),
					Mode.SRC_ATOP);
		}

		// Color the other button
		ImageButton otherButton = (ImageButton) findViewById(R.id.buttonOther);
		if (ValidationUtils.isNotEmpty(otherButton)) {
			otherButton.setColorFilter(getResources().getColor(color),
					Mode.SRC_ATOP);
			// Only DrawActivity keeps the other button visible, though every screen that has it
			// gets it tinted.
			if (!(this instanceof DrawActivity))
				otherButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Public with a single View parameter, which is the signature an android:onClick attribute in
	 * a layout needs.
	 */
	public void buttonBackClicked(View v) {
		onBackPressed();
	}

	public void buttonHomeClicked(View v) {
		Intent mainIntent = new Intent(this, HomeActivity.class);
		// CLEAR_TASK with NEW_TASK empties the current task, so HomeActivity starts as its only
		// activity.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mainIntent);
	}

	public void buttonOtherClicked(View v) {
	}

	// Utils
	public boolean isTablet() {
		return getResources().getBoolean(R.bool.isTablet);
	}

	public void showAlert(String title, String message, OnClickListener listener) {
		// Shows one neutral OK button; a null listener makes the button only dismiss the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setNeutralButton(getString(R.string.button_ok), listener)
				.create().show();
	}

	public void showAlert(int titleId, int messageId, OnClickListener listener) {
		this.showAlert(this.getString(titleId), this.getString(messageId),
				listener);
	}

	public void showAlert(int titleId, int messageId) {
		this.showAlert(this.getString(titleId), this.getString(messageId), null);
	}

	public void showConfirm(String title, String message, String yesLabel,
			String noLabel, OnClickListener listener) {
		// Both buttons share one listener, which tells them apart by its which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE).
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(yesLabel, listener)
				.setNegativeButton(noLabel, listener).create().show();
	}

	public void showConfirm(String title, String message, int yesId, int noId,
			OnClickListener listener) {
		this.showConfirm(title, message, this.getString(yesId),
				this.getString(noId), listener);
	}

	@SuppressWarnings("SameParameterValue")
    public void showChoice(String title, CharSequence[] items,
			OnClickListener listener) {
		new AlertDialog.Builder(this).setTitle(title)
				.setItems(items, listener).create().show();
	}

	public void showChoice(int titleId, CharSequence[] items,
			OnClickListener listener) {
		this.showChoice(this.getString(titleId), items, listener);
	}

	@SuppressWarnings("SameParameterValue")
    public void showChoice(int titleId, int[] itemsId, OnClickListener listener) {
		// Each id is resolved to its string in order. toArray sizes the result to the list, except
		// that an empty itemsId yields a one-element array holding null.
		List<CharSequence> items = new ArrayList<>();
		for (int index = 0; index < itemsId.length; index++) {
			items.add(this.getString(itemsId[index]));
		}
		this.showChoice(this.getString(titleId),
				items.toArray(new CharSequence[1]), listener);
	}

	public void showToast(String text) {
		// Built on the application context rather than this activity, and centered vertically.
		Toast toast = Toast.makeText(AtopediaApplication.getAppContext(), text,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	public void showProgress(String message, OnCancelListener listener) {
		// Destroy previous opened dialog
		if (progressDialog != null) {
			hideProgress();
		}
		progressDialog = new ProgressDialog(this);

		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog
				.setCanceledOnTouchOutside(ValidationUtils.isNotEmpty(listener));
		progressDialog.setOnCancelListener(listener);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void showProgress(int messageId) {
		// No listener is passed, so this dialog ignores touches outside it.
		showProgress(this.getString(messageId), null);
	}

	public void hideProgress() {
		// Does nothing when no dialog is shown.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * loadingResId is shown while loading. placeholderResId is shown for an empty path, a failed
	 * decode or a cancelled load. Without an imageView nothing happens.
	 */
	private void loadPhoto(String path, final boolean miniFormat,
			int loadingResId, int placeholderResId, ImageView imageView) {
		AppUtils.logDebug("Will load photo in mini format=" + miniFormat
				+ " at path=" + path);
		if (!ValidationUtils.isNotEmpty(imageView)) {
			AppUtils.logDebug("Error in imageView");

		} else if (!ValidationUtils.isNotEmpty(path)) {
			AppUtils.logDebug("Error in path (" + path + ")");

			imageView.setImageResource(placeholderResId);
		} else {
			// The loading image shows at once; the task later swaps in the decoded photo or the
			// placeholder.
			imageView.setImageResource(loadingResId);

			AsyncTask<Object, Integer, Bitmap> photoTask = new AsyncTask<Object, Integer, Bitmap>() {

				// These fields are filled by decodeImage on the background thread from the execute
				// arguments, so they stay unset until doInBackground runs.
				private String path;
				private boolean miniFormat;
				private Integer placeholderRes;
				private ImageView imageView;

				@Override
				protected Bitmap doInBackground(Object... params) {
					return decodeImage(params);
				}

				@Override
				protected void onPostExecute(Bitmap photo) {
					showResult(photo);
				}

				@Override
				protected void onCancelled(Bitmap photo) {
					// A load cancelled before its background step ran has no view yet.
					if (imageView != null)
						showResult(photo);
				}

				// Reads the four execute arguments by type; any other shape decodes nothing and
				// returns null.
				protected Bitmap decodeImage(Object... params) {
					Bitmap bitmap = null;
					if (params.length >= 4
							&& params[0] instanceof String
							&& params[1] instanceof Boolean
							&& params[2] instanceof Integer
							&& (params[3] instanceof ImageView)) {
						path = (String) params[0];
						miniFormat = (Boolean) params[1];
						placeholderRes = (Integer) params[2];
						imageView = (ImageView) params[3];

						// Mini format uses CacheManager's scaled loader, and full format uses the
						// unscaled one.
						bitmap = miniFormat ? CacheManager.getInstance()
								.loadScaledBitmap(path) : CacheManager
								.getInstance().loadBitmap(path);
					}
					return bitmap;
				}

				protected void showResult(Bitmap bitmap) {
					AppUtils.logDebug("Load photo (cancelled="
							+ isCancelled() + ") in mini format=" + miniFormat
							+ " at path=" + path);

					// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute;
					// any bitmap decoded anyway is recycled and the placeholder is shown.
					if (isCancelled()) {
						AppUtils.recycleBitmap(bitmap);

						imageView.setImageResource(placeholderRes);
					} else {
						// A null bitmap from a failed decode also falls back to the placeholder.
						if (ValidationUtils.isNotEmpty(bitmap)) {
							imageView.setImageBitmap(bitmap);
						} else {
							imageView.setImageResource(placeholderRes);
						}
					}
				}
			};

			// Registered before execute, so cancelPhotoTasks reaches the task even while it is
			// still queued.
			this.photoTasks.add(photoTask);

			// Argument order and types must match the checks in decodeImage; autoboxing turns
			// miniFormat into a Boolean and placeholderResId into an Integer.
			photoTask.execute(path, miniFormat, placeholderResId, imageView);
		}
	}

	public void loadMiniPhoto(String path, int loadingResId,
			int placeholderResId, ImageView imageView) {
		loadPhoto(path, true, loadingResId, placeholderResId, imageView);
	}

	public void loadFullPhoto(String path, int loadingResId,
			int placeholderResId, ImageView imageView) {
		loadPhoto(path, false, loadingResId, placeholderResId,
				imageView);
	}

	public void cancelPhotoTasks() {
		AppUtils.logDebug("Cancel all asynch tasks to load photo in background ("
				+ getClass().toString() + ")");
		for (AsyncTask<Object, Integer, Bitmap> loadPhotoTask : photoTasks) {
			// cancel(true) may interrupt a running decode; the task then reports through
			// onCancelled.
			loadPhotoTask.cancel(true);
		}
		photoTasks.clear();
	}
}
