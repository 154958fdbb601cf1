/*
 * Shows either the help text or a success message for one game, chosen by intent extras.
 * EXTRAS_GAME picks the game's texts, with 2 as the default. A local score, read from EXTRAS_SCORE
 * only when EXTRAS_GAME is present, selects help mode when negative, which hides the game button,
 * or success mode, which shows the replay and back-to-games buttons. The score field is read
 * whenever EXTRAS_SCORE is present and serves only as the age class for the analytics "Age" label.
 * Both buttons set RESULT_OK and finish.
 */
package com.lorlaro.atopedia.activity.play;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.ui.BaseActivity;

/**
 * Aide pour le jeu.
 */
public class HelpActivity  extends BaseActivity {

	/** Valeur reçue en EXTRAS_SCORE, utilisée comme classe d'âge pour les statistiques. */
	private int score;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_play_help);

		// With no extras, these defaults give help mode for game 2.
		int game = 2;
		int score = -1;

		// Récupére le jeu.
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("EXTRAS_GAME")) {
			// The local score is read only inside this check. An intent carrying EXTRAS_SCORE
			// without EXTRAS_GAME therefore stays in help mode for game 2.
			game = getIntent().getExtras().getInt("EXTRAS_GAME", 2);
			score  = getIntent().getExtras().getInt("EXTRAS_SCORE", -1);
		}

		// Récupére le score.
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("EXTRAS_SCORE")) {
			// Only the values 1, 2 and 3 map to an age label below; any other value logs the event
			// with an empty bundle.
			this.score = getIntent().getExtras().getInt("EXTRAS_SCORE", 0);
		}

		// Widgets
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		TextView textViewText = (TextView) findViewById(R.id.textViewText);
		Button buttonClose = (Button) findViewById(R.id.buttonClose);
		Button buttonGame = (Button) findViewById(R.id.buttonGame);

		// A negative local score means help mode.
		if (score < 0) {
			// En mode aide.
			buttonGame.setVisibility(View.GONE);
		} else {
			Bundle bundle = new Bundle();
			switch (this.score) {
			case 1:
				bundle.putString("Age", getString(R.string.play_underThree));
				break;

			case 2:
				bundle.putString("Age", getString(R.string.play_betweenThreeAndSeven));
				break;

			case 3:
				bundle.putString("Age", getString(R.string.play_overSeven));
				break;
			}
			// Logged once per creation, and only in success mode.
			analytics.logEvent("JouerFelicitations", bundle);
		}

		// Personnalisation
		switch (game) {
		case 4:
			if (score < 0) {
				// En mode aide
				textViewTitle.setText(R.string.puzzle_help_title);
				textViewText.setText(R.string.puzzle_help_text);
				buttonClose.setText(R.string.button_close);
			} else {
				textViewTitle.setText(R.string.puzzle_succes_title);
				textViewText.setText(R.string.puzzle_succes_text);
				buttonClose.setText(R.string.button_replay);
				buttonGame.setText(R.string.play_game_back);
			}
			break;

		case 2:
			if (score < 0) {
				// En mode aide
				textViewTitle.setText(R.string.memory_help_title);
				textViewText.setText(R.string.memory_help_text);
				buttonClose.setText(R.string.button_close);
			} else {
				textViewTitle.setText(R.string.memory_succes_title);
				// The plural form is chosen by score, and the same score is then formatted into
				// it; for example, score 3 selects the form for 3 and shows 3.
				textViewText.setText(String.format(getResources().getQuantityString(R.plurals.memory_succes_text, score), score));
				buttonClose.setText(R.string.button_replay);
				buttonGame.setText(R.string.play_game_back);
			}
			break;

		case 3:
			if (score < 0) {
				// En mode aide
				textViewTitle.setText(R.string.hideseek_help_title);
				textViewText.setText(R.string.hideseek_help_text);
				buttonClose.setText(R.string.button_close);
			} else {
				textViewTitle.setText(R.string.hideseek_succes_title);
				textViewText.setText(R.string.hideseek_succes_text);
				buttonClose.setText(R.string.button_replay);
				buttonGame.setText(R.string.play_game_back);
			}
			break;

		case 5:
			if (score < 0) {
				// En mode aide
				textViewTitle.setText(R.string.speed_help_title);
				textViewText.setText(R.string.speed_help_text);
				buttonClose.setText(R.string.button_close);
			} else {
				textViewTitle.setText(R.string.speed_succes_title);
				textViewText.setText(String.format(getResources().getQuantityString(R.plurals.speed_succes_text, score), score));
				buttonClose.setText(R.string.button_replay);
				buttonGame.setText(R.string.play_game_back);
			}
			// For a game value other than 2, 3, 4 or 5, the layout's own texts stay unchanged.
			break;
		}
	}

	/**
	 * Bouton de fermeture.
	 * @param view La vue.
	 */
	public void buttonCloseClicked(View view) {		
		Intent retour = new Intent();
		// The close result carries EXTRAS_GAME true, while buttonGameClicked returns an intent
		// without it, so the caller can tell the two buttons apart.
		retour.putExtra("EXTRAS_GAME", true);
		Bundle bundle = new Bundle();
		switch (this.score) {
		case 1:
			bundle.putString("Age", getString(R.string.play_underThree));
			break;
			
		case 2:
			bundle.putString("Age", getString(R.string.play_betweenThreeAndSeven));
			break;
			
		case 3:
			bundle.putString("Age", getString(R.string.play_overSeven));
			break;
		}
		analytics.logEvent("JouerFelicitationsRejouer", bundle);
		setResult(Activity.RESULT_OK, retour);
		finish();
		// Called after finish so this screen leaves with the splash_out animation and the next
		// screen has no enter animation (0).
		overridePendingTransition(0, R.anim.splash_out);
	}

	/**
	 * Bouton de retour au menu des jeux.
	 * @param view La vue.
	 */
	public void buttonGameClicked(View view) {
		Intent retour = new Intent();
		setResult(Activity.RESULT_OK, retour);
		finish();
	}
}
