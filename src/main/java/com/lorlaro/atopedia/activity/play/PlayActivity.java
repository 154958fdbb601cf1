package com.lorlaro.atopedia.activity.play;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.activity.play.cachecache.CacheCacheActivity;
import com.lorlaro.atopedia.activity.play.memory.MemoryActivity;
import com.lorlaro.atopedia.activity.play.speed.SpeedActivity;
import com.lorlaro.atopedia.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Jeux pour enfants atopiques.
 */
public class PlayActivity extends BaseActivity {

	/** Jeu 1. */
	private LinearLayout gameButton1;
	/** Jeu 2. */
	private LinearLayout gameButton2;
	/** Jeu 3. */
	private LinearLayout gameButton3;

	/** Classe d'âge. */
	private int ageGroup;

	/** Bouton d'âge. */
	private Button yearButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_play);

		setTitle(R.string.home_play);

		// The default age class is 1, under three. buttonYearClicked later sets 1 to 3, the chosen
		// index plus one.
		ageGroup = 1;

		// Si on est en tablette.
		if (isTablet()) {
			// Sélection de l'âge
			yearButton = (Button) findViewById(R.id.buttonYear);
			// Only tablets get the year button and the three game buttons. On phones these fields
			// stay null, and updateGameButtons is reached only from the tablet branch.
			yearButton.setText(R.string.play_underThree);

			// Bouton des jeux
			gameButton1 = (LinearLayout) findViewById(R.id.buttonGame1);
			setupGameButton(gameButton1);

			gameButton2 = (LinearLayout) findViewById(R.id.buttonGame2);
			setupGameButton(gameButton2);

			gameButton3 = (LinearLayout) findViewById(R.id.buttonGame3);
			setupGameButton(gameButton3);			
		}
	}

	/**
	 * Bouton de sélection de la classe d'âge.
	 * @param view La vue.
	 */
	public void buttonYearClicked(final View view) {
		if (isTablet()) {
			final List<String> ages = new ArrayList<String>();
			ages.add(getString(R.string.play_underThree));
			ages.add(getString(R.string.play_betweenThreeAndSeven));
			ages.add(getString(R.string.play_overSeven));

			showChoice(R.string.actionbar_play, ages.toArray(new String[1]), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is 0 to 2 for the three labels above, so ageGroup becomes 1 to 3.
					ageGroup = which + 1;
					yearButton.setText(ages.get(which));

					Bundle bundle = new Bundle();
					switch (which) {
					case 0:
						bundle.putString("Age", getString(R.string.play_underThree));
						break;

					case 1:
						bundle.putString("Age", getString(R.string.play_betweenThreeAndSeven));
						break;

					case 2:
						bundle.putString("Age", getString(R.string.play_overSeven));
						break;
					}
					analytics.logEvent("JouerSelectionAge", bundle);
					// This relies on the game buttons set up in onCreate on tablets.
					updateGameButtons();
				}
			});
		} else {
			Bundle bundle = new Bundle();
			switch (view.getId()) {
			case R.id.buttonUnderThree:
				// Phone buttons launch a game directly. The tag is the game number read by
				// buttonGameClicked: 3, hide and seek, for under three, and 5, speed, otherwise.
				// It must be set before the call, as must the age class sent as EXTRAS_YEAR.
				ageGroup = 1;
				view.setTag(3);
				buttonGameClicked(view);
				bundle.putString("Age", getString(R.string.play_underThree));
				break;
				
			case R.id.buttonThreeSeven:
				ageGroup = 2;
				view.setTag(5);
				buttonGameClicked(view);
				bundle.putString("Age", getString(R.string.play_betweenThreeAndSeven));
				break;
				
			case R.id.buttonOverSeven:
				ageGroup = 3;
				view.setTag(5);
				buttonGameClicked(view);
				bundle.putString("Age", getString(R.string.play_overSeven));
				break;
			}
			analytics.logEvent("JouerSelectionAge", bundle);
		}
	}	

	/**
	 * Bouton jeu.
	 * @param view La vue.
	 */
	public void buttonGameClicked(View view) {
		OneSignal.sendTag("game", "true");
		// The tag must be an Integer. A view without a tag fails on unboxing, and values outside 1
		// to 5 start nothing. Games 1 and 4 open the same activity and are told apart by
		// EXTRAS_GAME.
		switch ((Integer) view.getTag()) {

		case 1:
			Intent colo = new Intent(PlayActivity.this, SelectColoringOrPuzzleActivity.class);
			colo.putExtra("EXTRAS_YEAR", ageGroup);
			colo.putExtra("EXTRAS_GAME", 1);
			startActivity(colo);
			break;

		case 2:
			Intent memoryGame = new Intent(PlayActivity.this, MemoryActivity.class);
			memoryGame.putExtra("EXTRAS_YEAR", ageGroup);
			startActivity(memoryGame);
			break;

		case 3:
			Intent cacheCache = new Intent(PlayActivity.this, CacheCacheActivity.class);
			cacheCache.putExtra("EXTRAS_YEAR", ageGroup);
			startActivity(cacheCache);
			break;

		case 4:
			Intent puzzle = new Intent(PlayActivity.this, SelectColoringOrPuzzleActivity.class);
			puzzle.putExtra("EXTRAS_YEAR", ageGroup);
			puzzle.putExtra("EXTRAS_GAME", 4);
			startActivity(puzzle);
			break;

		case 5:
			Intent speed = new Intent(PlayActivity.this, SpeedActivity.class);
			speed.putExtra("EXTRAS_YEAR", ageGroup);
			startActivity(speed);
			break;
		}
	}

	/**
	 * Met à jour les boutons des jeux selon la classe d'âge, avec une animation.
	 */
	public void updateGameButtons() {

		// Préparation de la boucle sur les bouttons.
		ArrayList<LinearLayout> listeButton = new ArrayList<LinearLayout>();
		listeButton.add(gameButton1);
		listeButton.add(gameButton2);
		listeButton.add(gameButton3);

		// Boucle sur les bouttons
		for (int i = 0; i < listeButton.size(); i++) {

			final int index = i;

			// Récupére le boutton.
			final LinearLayout button = listeButton.get(i);

			// Animation de sortie
			Animation animOut = AnimationUtils.loadAnimation(this, R.anim.play_button_out);
			// Buttons leave in turn, half a duration apart after a 500 ms pause. With a 400 ms
			// animation the offsets are 500, 700 and 900 ms.
			animOut.setStartOffset((animOut.getDuration() / 2L) * index + 500);
			animOut.cancel();
			animOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				// Content is swapped only once the button has left the view, so the change is not
				// seen.
				@Override
				public void onAnimationEnd(Animation animation) {
					// Change le contenu
					setupGameButton(button);

					// Animation d'entrée
					Animation animIn = AnimationUtils.loadAnimation(PlayActivity.this, R.anim.play_button_in);
					// This uses the same stagger without the pause, giving 0, 200 and 400 ms for a
					// 400 ms animation.
					animIn.setStartOffset((animIn.getDuration() / 2L) * index);
					animIn.cancel();

					animIn.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation) {

							// Enlève l'animation
							button.clearAnimation();
						}
					});

					// Démarre l'animation
					button.clearAnimation();
					// clearAnimation first drops the finished exit animation before the entry
					// animation starts.
					button.startAnimation(animIn);
				}
			});

			// Démarrage.
			button.startAnimation(animOut);
		}
	}

	/**
	 * Alimente les données d'une boutton des jeux.
	 * @param button Le bouton à modifier
	 */
	public void setupGameButton(LinearLayout button) {

		// The tags set here are the game numbers used by buttonGameClicked. Age class 1 shows
		// coloring, memory and hide and seek (1, 2, 3). Other classes show memory, puzzle and
		// speed (2, 4, 5).
		if (ageGroup == 1) {
			switch (button.getId()) {
			case R.id.buttonGame1:
				((TextView) button.findViewById(R.id.textGame1)).setText(R.string.play_coloring);
				((ImageView) button.findViewById(R.id.iconGame1)).setImageResource(R.drawable.ic_play_coloring);
				button.setTag(1);
				break;

			case R.id.buttonGame2:
				((TextView) button.findViewById(R.id.textGame2)).setText(R.string.play_memory);
				((ImageView) button.findViewById(R.id.iconGame2)).setImageResource(R.drawable.ic_play_memory);
				button.setTag(2);
				break;

			case R.id.buttonGame3:
				((TextView) button.findViewById(R.id.textGame3)).setText(R.string.play_hide_seek);
				((ImageView) button.findViewById(R.id.iconGame3)).setImageResource(R.drawable.ic_play_hideseek);
				button.setTag(3);
				break;
			}
		}

		else {
			switch (button.getId()) {
			case R.id.buttonGame1:
				((TextView) button.findViewById(R.id.textGame1)).setText(R.string.play_memory);
				((ImageView) button.findViewById(R.id.iconGame1)).setImageResource(R.drawable.ic_play_memory);
				button.setTag(2);
				break;

			case R.id.buttonGame2:
				((TextView) button.findViewById(R.id.textGame2)).setText(R.string.play_puzzle);
				((ImageView) button.findViewById(R.id.iconGame2)).setImageResource(R.drawable.ic_play_puzzle);
				button.setTag(4);
				break;

			case R.id.buttonGame3:
				((TextView) button.findViewById(R.id.textGame3)).setText(R.string.play_speed);
				((ImageView) button.findViewById(R.id.iconGame3)).setImageResource(R.drawable.ic_play_speed);
				button.setTag(5);
				break;
			}
		}
	}
}
