/*
 * Shows an event's photos full-screen in a swipeable pager. onCreate finds the event by its intent
 * id among the current person's events and collects its non-empty photo URLs in the order 1, 2, 3.
 * It picks the starting page from the EXTRAS_PHOTO URL. PhotoPagerAdapter makes one PhotoFragment
 * per URL and passes the URL as an argument, and the fragment asks the host activity to load the
 * full image. A step label shows the current page and the total, and updates on every page change.
 */
package com.lorlaro.atopedia.activity.follow.events;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class EventGalleryActivity extends BaseActivity {

    /**
     * A page index equals an index in this list, and both the adapter and the step label read it.
     */
    private List<String> photoUrls;
    private ViewPager viewPager;
    private TextView stepView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_gallery);

        photoUrls = new ArrayList<String>();
        String photoUrl;
        // The pager starts on page 0 unless the passed URL is found in the list.
        int position = 0;

        if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("EXTRAS_EVENT_ID")) {

            Person person = AtopediaDataStore.getInstance().currentPerson;
            long id = this.getIntent().getExtras().getLong("EXTRAS_EVENT_ID", -1);
            final int pos = person.getEvents().indexOf(Event.getEmpty(id));

            // If the event is not found, an alert goes back on dismissal. The return also skips
            // all view setup below, so the pager never receives an adapter.
            if (pos < 0) {
                this.showAlert(R.string.alertview_title_infos, R.string.alertview_error_event, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventGalleryActivity.this.onBackPressed();
                    }
                });
                return;
            }

            Event event = person.getEvents().get(pos);

            if (ValidationUtils.isNotEmpty(event.getUrlPhoto1())) {
                photoUrls.add(event.getUrlPhoto1());
            }

            if (ValidationUtils.isNotEmpty(event.getUrlPhoto2())) {
                photoUrls.add(event.getUrlPhoto2());
            }

            if (ValidationUtils.isNotEmpty(event.getUrlPhoto3())) {
                photoUrls.add(event.getUrlPhoto3());
            }

            // For example, if photo 1 is empty and photos 2 and 3 are "b" and "c", the list is [b,
            // c]. Tapping "c" gives position 1, and the step label is formatted with 2 and 2.
            photoUrl = this.getIntent().getExtras().getString("EXTRAS_PHOTO", null);
            if (ValidationUtils.isNotEmpty(photoUrl) && photoUrls.contains(photoUrl)) {
                position = photoUrls.indexOf(photoUrl);
            }
        }

        ImageButton closeButton = (ImageButton) findViewById(R.id.buttonClose);
        if (ValidationUtils.isNotEmpty(closeButton)) {
            // SRC_ATOP tints the background white and the icon black while keeping each drawable's
            // shape.
            closeButton.getBackground().setColorFilter(getResources().getColor(R.color.atopedia_white), PorterDuff.Mode.SRC_ATOP);
            closeButton.setColorFilter(getResources().getColor(R.color.atopedia_black), PorterDuff.Mode.SRC_ATOP);
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // An event has at most three photos, so a limit of three keeps every page alive once
        // loaded.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new PhotoPagerAdapter(getFragmentManager()));
        // Setting the page before the listener is attached triggers no onPageSelected, so the
        // label is filled directly at the end of onCreate. stepView is assigned after the listener
        // but before any page change can run it.
        viewPager.setCurrentItem(position);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int pos) {
                // One is added because positions start at 0 but the label counts from 1.
                stepView.setText(String.format(getString(R.string.event_gallery_step), pos + 1, photoUrls.size()));
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        stepView = (TextView) findViewById(R.id.textViewStep);
        stepView.setText(String.format(getString(R.string.event_gallery_step), position + 1, photoUrls.size()));
    }

    /**
     * It is static so the framework can recreate it without an activity instance. It gets its URL
     * only from the arguments bundle.
     */
    public static class PhotoFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_gallery, container, false);
            String photoUrl = this.getArguments().getString("EXTRAS_PHOTO");
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            ((BaseActivity) getActivity()).loadFullPhoto(photoUrl, R.drawable.button_photo_white, R.drawable.button_photo_blue, imageView);
            return view;
        }
    }

    public void buttonCloseClicked(View view) {
        EventGalleryActivity.this.finish();
    }

    /**
     * It is an inner class so that getItem and getCount read the activity's photoUrls.
     */
    public class PhotoPagerAdapter extends FragmentPagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /** Creates the page fragment showing the photo at the given position. */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new PhotoFragment();
            Bundle data = new Bundle();
            // The position stays below getCount, so it always indexes a collected URL.
            data.putString("EXTRAS_PHOTO", photoUrls.get(position));
            fragment.setArguments(data);
            return fragment;
        }

        /** Number of pages. */
        @Override
        public int getCount() {
            return photoUrls.size();
        }
    }
}
