/*
 * Lists the current person's events and opens either the edit screen for a new event or the detail
 * screen for a tapped row. The adapter holds its own list, refilled from AtopediaDataStore each
 * time notifyDataSetChanged() runs, so refresh() is how the screen picks up changes. Rows reuse a
 * holder object kept in each row view's tag to avoid repeated view lookups.
 */
package com.lorlaro.atopedia.activity.follow.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;
import com.lorlaro.atopedia.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat") 
public class EventListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{ 
	private ListView eventList;
	private EventAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View rootView = inflater.inflate(R.layout.fragment_event_list, container, false); 
		 
		// Ajout d'un écouteur sur le bouton d'ajout d'un événement
		Button addButton = (Button) rootView.findViewById(R.id.buttonAdd);
		addButton.setOnClickListener(this);

		// Liste
		eventList = (ListView) rootView.findViewById(R.id.listView);
		eventList.setOnItemClickListener(this);

		TextView emptyText = (TextView) rootView.findViewById(R.id.textViewEmpty);
		AppUtils.applyEmptyTitleStyle(emptyText);
		// The list shows emptyText whenever the adapter count is 0, including when there is no
		// current person.
		eventList.setEmptyView(emptyText);
	
		adapter = new EventAdapter(AtopediaApplication.getContext());
		eventList.setAdapter(adapter);
		
		// Needed because the adapter's list starts empty and is only filled by
		// notifyDataSetChanged().
		refresh();

		return rootView;
	}

	@Override
	public void refresh()
	{
		adapter.notifyDataSetChanged();
	}

	/**
	 * Event listener to start the add new event activity
	 */
	@Override
	public void onClick(View view)
	{
		// On navigue vers la page d'ajout/edition d'une crise
		((BaseActivity)getActivity()).getAnalytics().logEvent("EvenementAjout", null);
		Intent intent = new Intent(getActivity(), EventEditActivity.class);
		
		getActivity().startActivity(intent);
	}

	/**
	 * Event listener for event list item on click
	 * Start the event detail activity
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// On navigue vers la page de détail de l'événement
		Event event = (Event) adapter.getItem(position);
		Intent intent = new Intent(getActivity(), EventDetailActivity.class);
		intent.putExtra("EXTRAS_EVENT_ID", event.getId());
		getActivity().startActivity(intent);
	}
	
	/**
	 * Adapter de la liste des événements
	 */
	private class EventAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		/**
		 * Snapshot of the person's events, empty until the first notifyDataSetChanged().
		 */
		private List<Event> events = new ArrayList<Event>();

		public EventAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Cleared before refilling so repeated refreshes do not duplicate rows; with no
			// current person it stays empty.
			events.clear();
			
			if(ValidationUtils.isNotEmpty(AtopediaDataStore.getInstance().currentPerson))
				events.addAll(AtopediaDataStore.getInstance().currentPerson.getEvents());
			
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return events.size();
		}

		@Override
		public Object getItem(int position)
		{
			return events.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row id is the position, not the event id; onItemClick reads the event itself
			// instead.
			return position;
		}

		/**
		 * ViewHolder pour l'Item de list. 
		 * Permet de ne pas avoir à faire de trop nombreux "findViewById()"
		 *
		 */
		private class EventViewHolder
		{
			ImageView photo;
			TextView title;
			TextView subtitle;
			TextView time;
			TextView date;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh row is inflated when there is nothing to recycle or the recycled view's tag
			// is not an EventViewHolder.
			if (convertView == null || !(convertView.getTag() instanceof EventViewHolder))
			{
				convertView = inflater.inflate(R.layout.itemview_event, parent, false);
				// Use of a view holder to optimize calls to "findViewById"
				EventViewHolder viewHolder = new EventViewHolder();
				viewHolder.title = (TextView) convertView.findViewById(R.id.textViewTitle);
				viewHolder.subtitle = (TextView) convertView.findViewById(R.id.textViewSubtitle);
				viewHolder.date = (TextView) convertView.findViewById(R.id.textViewDate);
				viewHolder.time = (TextView) convertView.findViewById(R.id.textViewTime);
				viewHolder.photo = (ImageView) convertView.findViewById(R.id.imageViewPhoto);
				AppUtils.fitImageToDrawable(viewHolder.photo, R.drawable.button_photo_blue);				
				
				convertView.setTag(viewHolder);
			}
			
			Event event = (Event) getItem(position);
			EventViewHolder viewHolder = (EventViewHolder) convertView.getTag();
			
			// Date sous forme de chaîne formatée
			viewHolder.date.setText(DateHelper.formatDateRes(event.getStartDate(), R.string.format_date_ddmmyyyy));
			viewHolder.time.setText(DateHelper.formatDateRes(event.getStartDate(), R.string.format_date_hhmm));
			
			// Titre et Sous titre
			viewHolder.title.setText(event.getTitle());
			viewHolder.subtitle.setText(event.getSubtitle());
			
			// on charge la photo de l'événement
			
			String url = null;

			// Uses the first non-empty of photo 1 and photo 2, otherwise photo 3 as it stands,
			// which may itself be empty.
			if(ValidationUtils.isNotEmpty(event.getUrlPhoto1()))
				url = event.getUrlPhoto1();
			else
			{
				if(ValidationUtils.isNotEmpty(event.getUrlPhoto2()))
					url = event.getUrlPhoto2();
				else
					url = event.getUrlPhoto3();
			}
			
			((BaseActivity)getActivity()).loadMiniPhoto(url, R.drawable.button_photo_white, R.drawable.button_photo_blue, viewHolder.photo);
			
			return convertView;
		}
	}
}
