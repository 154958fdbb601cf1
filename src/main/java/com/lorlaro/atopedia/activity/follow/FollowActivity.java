/*
 * Shows one person's follow-up screen. onCreate finds the person from the EXTRAS_PERSON_ID extra
 * in the shared data store and sets it as the store's current person. It shows the name and photo,
 * then applies the module from EXTRAS_MODULE (events or treatments) and the display mode from
 * EXTRAS_MODE. The choices are kept only in the buttons' selected flags. buttonModuleClicked
 * switches the module, animates the mode buttons out and back in, swaps the section title and
 * falls back to list mode. buttonDisplayModeClicked marks one mode and, once the container has
 * faded out, installs the matching fragment under the tag "current". onResume refreshes that
 * fragment.
 */
package com.lorlaro.atopedia.activity.follow;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.activity.follow.calendar.CalendarFragment;
import com.lorlaro.atopedia.activity.follow.contacts.ContactsActivity;
import com.lorlaro.atopedia.activity.follow.events.CrisisChartFragment;
import com.lorlaro.atopedia.activity.follow.events.EventListFragment;
import com.lorlaro.atopedia.activity.follow.events.ScoradFragment;
import com.lorlaro.atopedia.activity.follow.treatments.TreatmentListFragment;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;
import com.lorlaro.atopedia.ui.BaseFragment;
import com.lorlaro.atopedia.ui.EQButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity pour suivre l'enfant (visualisation des graphiques)
 * Contient :
 * <ul>
 * <li> Differentes vues (Liste, Calendar, Follow, Scorad, Traitement/Liste, Traitement/Calendar).
 * </ul>
 *
 */
public class FollowActivity extends BaseActivity {

    //BOUTONS
    private Button eventButton;
    /**
     * Together with eventButton, this forms the module pair; exactly one of the two is selected,
     * and the fragment logic reads that flag.
     */
    private Button treatmentButton;
    /**
     * List mode is the default mode and the one restored on every module change.
     */
    private EQButton listButton;

    /**
     * Its text is replaced only at the end of the title fade-out, so the old label never switches
     * visibly.
     */
    private TextView sectionTitle;

    /**
     * Calendar, like list, is offered in both modules.
     */
    private Button calendarButton;
    /**
     * Follow and scorad are shown and clickable only in the events module.
     */
    private Button followButton;
    private Button scoradButton;


    //VARIABLES
    private Person person; //L'enfant ou la personne associée


    /**
     * The person lookup must finish before the name, the photo and the module and mode choices are
     * applied, because all of them depend on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        setTitle(R.string.actionbar_follow);

        //On récupère l'enfant
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("EXTRAS_PERSON_ID")) {
            // containsKey has already been checked, so the -1 default applies only when the extra
            // is not a long.
            long id = getIntent().getExtras().getLong("EXTRAS_PERSON_ID", -1L);
            // Builds a probe holding only the id so that indexOf can find the stored person
            // through Person's equals.
            Person empty = Person.getEmpty(id);
            // indexOf returns -1 when no stored person matches the probe.
            int index = AtopediaDataStore.getInstance().getPersons().indexOf(empty);
            if (index < 0) {
                //On affiche une alerte si l'enfant n'a pas été trouvé
                showAlert(R.string.alertview_title_infos, R.string.alertview_error_person, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaves the screen once the user dismisses the "person not found" alert.
                        onBackPressed();
                    }
                });
                // Stops the rest of onCreate, so no views, listeners or fragments are set up for a
                // missing person.
                return;
            }
            person = AtopediaDataStore.getInstance().getPersons().get(index);
            // Publishes the person on the store's currentPerson field, where other code can read
            // it.
            AtopediaDataStore.getInstance().currentPerson = person;
        }


        //On la nomme
        ((TextView) findViewById(R.id.textViewName)).setText(person.getName());

        //On charge la petite photo de l'enfant
        ImageView imageViewPhoto = (ImageView) findViewById(R.id.imageViewPhoto);
        // Sizes the view to the blue placeholder before the asynchronous photo load, so the frame
        // does not jump.
        AppUtils.fitImageToDrawable(imageViewPhoto, R.drawable.button_photo_blue);
        // Hands the photo URL to the base class loader together with a white and a blue
        // placeholder drawable.
        loadMiniPhoto(person.getUrlPhoto(), R.drawable.button_photo_white, R.drawable.button_photo_blue, imageViewPhoto);

        //On détermine les boutons de la partie de gauche
        eventButton = (Button) findViewById(R.id.buttonEvent);
        treatmentButton = (Button) findViewById(R.id.buttonTreatment);

        //Le titre de la section
        sectionTitle = (TextView) findViewById(R.id.textViewSection);


        //Récuperation des boutons à droite :
        listButton = (EQButton) findViewById(R.id.buttonList);
        // The icon size depends on getMeasuredHeight, which stays 0 until layout. The icon is
        // therefore set on the first global layout pass and not here.
        listButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the icon is computed once and not again on
                // every later layout.
                listButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setButtonIcon(listButton, R.drawable.ic_list);

            }
        });

        calendarButton = (Button) findViewById(R.id.buttonCalendar);
        calendarButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                calendarButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setButtonIcon(calendarButton, R.drawable.ic_calendar);

            }
        });


        followButton = (Button) findViewById(R.id.buttonFollow);
        followButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                followButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setButtonIcon(followButton, R.drawable.ic_follow);

            }
        });

        scoradButton = (Button) findViewById(R.id.buttonScorad);
        scoradButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scoradButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setButtonIcon(scoradButton, R.drawable.ic_scorad);

            }
        });

        //On détermine l'activité à afficher, depuis l'extras EXTRAS_MODULE
        Button selectedModule = eventButton;
        // With no extras, or no EXTRAS_MODULE, the events module stays selected.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("EXTRAS_MODULE")) {
                int module = getIntent().getExtras().getInt("EXTRAS_MODULE");
                // Only the value 2 picks treatments; any other value keeps events.
                if (module == 2)
                    selectedModule = treatmentButton;
            }
        }

        //On détermine le mode à afficher, depuis l'extras EXTRAS_MODE
        Button selectedMode = listButton;
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("EXTRAS_MODE")) {
                // Missing or unknown values give list mode: 2 gives calendar, 3 gives follow, 4
                // gives scorad, and 1 or anything else gives list.
                int mode = getIntent().getExtras().getInt("EXTRAS_MODE", 1);
                if (mode == 2)
                    selectedMode = calendarButton;
                else if (mode == 3)
                    selectedMode = followButton;
                else if (mode == 4)
                    selectedMode = scoradButton;

            }
        }

        //On detecte l'activité à afficher
        buttonModuleClicked(selectedModule);
        // buttonModuleClicked has just forced list mode, so this second call replaces that with
        // the requested mode.
        buttonDisplayModeClicked(selectedMode);


    }

    /**
     * Définit l'icone du bouton et la place à gauche
     * @param button
     * @param resourceId
     */
    public void setButtonIcon(Button button, int resourceId) {
        //On récupère l'image
        Drawable drawable = getResources().getDrawable(resourceId);

        //on défini la taille
        float height = button.getMeasuredHeight() - button.getPaddingBottom();
        // Fits the drawable inside a square whose side is the usable height, keeping its aspect
        // ratio. Example: a measured height of 120 with bottom padding 20 gives 100; a 50x25
        // drawable gives ratioH 2 and ratioV 4, so the ratio is 2 and the result is 100x50.
        float ratioH = height / drawable.getIntrinsicWidth();
        float ratioV = height / drawable.getIntrinsicHeight();
        float ratio = Math.min(ratioH, ratioV);
        float width = drawable.getIntrinsicWidth() * ratio;
        height = drawable.getIntrinsicHeight() * ratio;
        // setCompoundDrawables draws with the drawable's bounds, so the bounds must be set before
        // the call.
        drawable.setBounds(0, 0, (int) width, (int) height);

        //On place l'image
        button.setCompoundDrawables(drawable, null, null, null);


    }

    /**
     * Coming back from another screen, for example the contacts screen, reuses the existing
     * fragment instead of rebuilding it.
     */
    @Override
    public void onResume() {
        super.onResume();

        //On profite du onResume pour actualiser un fragment si besoin
        Fragment current = getFragmentManager().findFragmentByTag("current");
        // The refresh runs only when a fragment tagged "current" exists and is a BaseFragment.
        if (ValidationUtils.isNotEmpty(current)) {
            if (current instanceof BaseFragment) {
                BaseFragment currentRefresh = (BaseFragment) current;
                currentRefresh.refresh();
            }
        }
    }

    /**
     * Ouvre la liste des contacts
     * @param view
     */
    public void buttonContactClicked(View view) {
        // The analytics event is logged before the contacts screen is launched.
        analytics.logEvent("AccompagnerNumero",null);

        // The activity is started without extras, so it gets no person id.
        Intent newIntent = new Intent(this, ContactsActivity.class);
        startActivity(newIntent);
    }

    /**
     * Selection du module à afficher
     * @param view
     */
    public void buttonModuleClicked(View view) {
        // Any view other than eventButton selects the treatments module, including the
        // treatmentButton passed in from onCreate.
        AppUtils.logDebug("view.getId = " + view.getId());
        //On sélectionne le bon bouton
        //Le module "Evenement"
        if (view.getId() == eventButton.getId()) {
            eventButton.setSelected(true);
            treatmentButton.setSelected(false);
        }
        //Le module "Traitement"
        else {
            eventButton.setSelected(false);
            treatmentButton.setSelected(true);
        }

        //On fait disparaitre les boutons
        Animation.AnimationListener buttonInListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // This runs when the last button's out animation ends, so buttons reappear only after
            // every visible one has left.
            @Override
            public void onAnimationEnd(Animation animation) {

                //On fait apparaitre les boutons associés
                List<Button> listeButtons = new ArrayList<Button>();

                //On ajoute les boutons fixes dans la liste
                listeButtons.add(listButton);
                // List and calendar are always animated back in; follow and scorad are added only
                // for events.
                listeButtons.add(calendarButton);


                //Module "Evenement"
                if (eventButton.isSelected()) {
                    // Visibility and clickability are restored together, so a hidden button cannot
                    // still take clicks.
                    followButton.setVisibility(View.VISIBLE);
                    scoradButton.setVisibility(View.VISIBLE);
                    followButton.setClickable(true);
                    scoradButton.setClickable(true);
                    listeButtons.add(followButton);
                    listeButtons.add(scoradButton);
                }
                //Module "Traitement"
                else {
                    // GONE also keeps these buttons out of the next module change's out-animation
                    // list.
                    followButton.setVisibility(View.GONE);
                    scoradButton.setVisibility(View.GONE);
                    followButton.setClickable(false);
                    scoradButton.setClickable(false);
                }


                for (int i = 0; i < listeButtons.size(); i++) {
                    // The application context is used because this runs inside a callback, after
                    // the method has returned.
                    Animation buttonInAnimation = AnimationUtils.loadAnimation(AtopediaApplication.getContext(), R.anim.follow_button_in);
                    // Staggers the entries by 75 ms each. With four buttons they start at 0, 75,
                    // 150 and 225 ms.
                    buttonInAnimation.setStartOffset(i * 75);
                    listeButtons.get(i).startAnimation(buttonInAnimation);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // Only buttons that are not GONE are animated out, so hidden follow and scorad buttons are
        // skipped.
        List<Button> listButtons = new ArrayList<Button>();

        if (listButton.getVisibility() != View.GONE)
            listButtons.add(listButton);
        if (calendarButton.getVisibility() != View.GONE)
            listButtons.add(calendarButton);
        if (followButton.getVisibility() != View.GONE)
            listButtons.add(followButton);
        if (scoradButton.getVisibility() != View.GONE)
            listButtons.add(scoradButton);

        for (int i = 0; i < listButtons.size(); i++) {
            Animation buttonOutAnimation = AnimationUtils.loadAnimation(this, R.anim.follow_button_out);
            buttonOutAnimation.setStartOffset(i * 75);
            // The last button has the largest start offset, so its end is the moment every button
            // is out.
            if (i == listButtons.size() - 1)
                buttonOutAnimation.setAnimationListener(buttonInListener);
            Button current = listButtons.get(i);
            // Cancels any running animation before restarting, for example when the user taps the
            // module buttons quickly.
            current.clearAnimation();
            current.startAnimation(buttonOutAnimation);
        }

        //On modifie la section en fonction du module sélectionné
        Animation.AnimationListener titleInListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                //On modifie le titre
                if (eventButton.isSelected())
                    sectionTitle.setText(R.string.actionbar_events);
                else
                    sectionTitle.setText(R.string.actionbar_treatments);

                //On fait apparaitre le titre
                Animation titleInAnimation = AnimationUtils.loadAnimation(AtopediaApplication.getContext(), R.anim.follow_title_in);
                sectionTitle.startAnimation(titleInAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };


        //On fait disparaitre le titre
        Animation titleOutAnimation = AnimationUtils.loadAnimation(this, R.anim.follow_title_out);
        // The new title text is applied, and faded in, only after the fade-out ends.
        titleOutAnimation.setAnimationListener(titleInListener);
        sectionTitle.clearAnimation();
        sectionTitle.startAnimation(titleOutAnimation);
        // Every module switch shows list mode, since follow and scorad may not exist in the new
        // module.
        buttonDisplayModeClicked(listButton);
    }

    /**
     * Selection du mode d'affichage à utiliser
     * @param view
     */
    public void buttonDisplayModeClicked(View view) {

        //On gère les sélections des boutons
        listButton.setSelected(view.getId() == listButton.getId());
        // Exactly one mode button is selected when the view is one of the four; for any other
        // view, none is selected.
        calendarButton.setSelected(view.getId() == calendarButton.getId());
        followButton.setSelected(view.getId() == followButton.getId());
        scoradButton.setSelected(view.getId() == scoradButton.getId());


        //On change le fragment associé
        //On le fait en fonction du module et du mode
        final Animation.AnimationListener contentInListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // A plain BaseFragment is installed when no module and mode pair below matches.
                BaseFragment current = new BaseFragment();

                //Module "Traitement"
                if (treatmentButton.isSelected()) {
                    //Liste des traitements
                    if (listButton.isSelected())
                        current = new TreatmentListFragment();

                    // The same CalendarFragment serves both modules. The EXTRAS_TREATMENT argument
                    // set to true marks the treatment calendar, while the event calendar gets no
                    // arguments.
                    if (calendarButton.isSelected()) {
                        current = new CalendarFragment();
                        analytics.logEvent("TraitementCalendrier",null);

                        Bundle currentExtras = new Bundle();
                        currentExtras.putBoolean("EXTRAS_TREATMENT", true);
                        current.setArguments(currentExtras);
                    }
                }

                //Module "Evenement"
                else if (eventButton.isSelected()) {
                    // The list, scorad, follow and calendar checks are independent ifs; since
                    // exactly one mode flag is set, at most one of them assigns.
                    if (listButton.isSelected())
                        current = new EventListFragment();
                    if (scoradButton.isSelected())
                        current = new ScoradFragment();

                    if (followButton.isSelected()) {
                        current = new CrisisChartFragment();
                    }
                    if (calendarButton.isSelected()) {
                        current = new CalendarFragment();
                        analytics.logEvent("EvenementCalendrier",null);
                    }
                }
                //On installe le fragment dans le container
                final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();


                // The "current" tag is the one onResume uses to find the fragment to refresh.
                fragmentTransaction.replace(R.id.fragmentContainer, current, "current");
                fragmentTransaction.commit();

                //On déclenche l'animation d'apparition
                Animation inAnimation = AnimationUtils.loadAnimation(AtopediaApplication.getContext(), R.anim.follow_content_in);
                // The container fades back in holding the new fragment.
                FrameLayout frameContainer = (FrameLayout) findViewById(R.id.fragmentContainer);
                frameContainer.startAnimation(inAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        //On déclenche l'animation de disparition
        Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.follow_content_out);
        // The fragment is swapped only when the fade-out ends, so the old content is never
        // replaced while it is still visible.
        outAnimation.setAnimationListener(contentInListener);
        FrameLayout frameContainer = (FrameLayout) findViewById(R.id.fragmentContainer);
        // Clearing first restarts the fade-out cleanly when modes are changed quickly.
        frameContainer.clearAnimation();
        frameContainer.startAnimation(outAnimation);
    }

}
