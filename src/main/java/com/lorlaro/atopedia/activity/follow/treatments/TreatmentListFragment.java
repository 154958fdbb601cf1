/*
 * Shows the current person's treatments in an expandable list, with one group per day and that
 * day's treatments as children. refresh rebuilds two shared structures that the inner adapter
 * reads on every call: a sorted list of day timestamps, which gives the group order, and a map
 * from each timestamp to its treatments. It then notifies the adapter and expands every group.
 * onCreateView wires the views, creates the adapter before the first refresh, and selects the
 * group of the closest date that has treatments. Tapping a child opens that treatment's detail
 * screen, the add button opens the edit screen, and group taps are consumed.
 */
package com.lorlaro.atopedia.activity.follow.treatments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.treatment.Treatment;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;
import com.lorlaro.atopedia.ui.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Liste des traitements.
 */
public class TreatmentListFragment extends BaseFragment implements View.OnClickListener,
		ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	/*
	 * Layout
	 */

	/** Expandable listview. */
	private ExpandableListView listView;

	/*
	 * Data
	 */

	/** Adapter de la liste. */
	private TreatmentAdapter adapter;

	/** Traitements triés par leur date de prise. */
	private Map<Long, List<Treatment>> treatmentsByDate = new HashMap<Long, List<Treatment>>();

	/** Liste des dates. */
	private List<Long> dates = new ArrayList<Long>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_treatment_list,
				container, false);

		// Bouton d'ajout
		Button buttonAdd = (Button) v.findViewById(R.id.buttonAdd);
		// The fragment itself handles this click, in onClick.
		buttonAdd.setOnClickListener(this);

		// Liste extensible
		listView = (ExpandableListView) v.findViewById(R.id.expandableListView);
		// onGroupClick returns true, so tapping a day header never collapses or expands it.
		listView.setOnGroupClickListener(this);
		listView.setOnChildClickListener(this);

		// Texte vide
		TextView emptyText = (TextView) v.findViewById(R.id.textViewEmpty);
		AppUtils.applyEmptyTitleStyle(emptyText);
		// The list shows this view when the adapter has zero groups, that is when no treatment has
		// any day.
		listView.setEmptyView(emptyText);

		// Adapter
		adapter = new TreatmentAdapter(AtopediaApplication.getContext());
		// The adapter must be set before refresh runs, because refresh calls
		// adapter.notifyDataSetChanged and getGroupCount.
		listView.setAdapter(adapter);

		// Initialisation des données
		refresh();

		// Sélection du groupe à la date la plus proche
		Map<Date, List<Treatment>> treatmentMap = AtopediaDataStore.getInstance().currentPerson.getClosestDateWithTreatments();
		// Only the first key of the returned map is used. The group is selected only if a day key
		// equals that date's getTime() to the millisecond.
		if (ValidationUtils.isNotEmpty(treatmentMap) && !treatmentMap.isEmpty()) {
			Date closestDate = treatmentMap.keySet().iterator().next();
			if (dates.contains(closestDate.getTime())) {
				// A group's position is its index in the sorted dates list, so indexOf gives the
				// group to select.
				listView.setSelectedGroup(dates.indexOf(closestDate.getTime()));
			}			
		}

		return v;
	}

	@Override
	public void refresh() {
		// Both structures are cleared so that repeated refresh calls never duplicate days or
		// treatments.
		treatmentsByDate.clear();
		dates.clear();

		// Tri des traitements par date.
		for (Treatment treatment : AtopediaDataStore.getInstance().currentPerson.getTreatments()) {
			// A treatment with several days appears under each of those days, and a treatment with
			// no days appears in no group.
			for (Date day : treatment.getDays()) {
				// Keys are millisecond timestamps, so two Date values on the same calendar day but
				// at different times form separate groups.
				Long key = day.getTime();
				if (dates.contains(key)) {
					// The existing list is copied, extended and put back. The result is that
					// treatments are appended in the order getTreatments returns them.
					List<Treatment> curTreatments = new ArrayList<Treatment>();
					curTreatments.addAll(treatmentsByDate.get(key));
					curTreatments.add(treatment);
					treatmentsByDate.put(key, curTreatments);
				} else {
					// dates holds each key once, in first-seen order until the sort below.
					dates.add(key);
					List<Treatment> firstTreatmentsAtDate = new ArrayList<Treatment>();
					firstTreatmentsAtDate.add(treatment);
					treatmentsByDate.put(key, firstTreatmentsAtDate);
				}
			}
		}
		// Sorts ascending, so the oldest day is group 0; keys 300, 100 and 200 become 100, 200,
		// 300. The map needs no reordering because it is only read by key.
		Collections.sort(dates);

		// Notifie l'adapter.
		adapter.notifyDataSetChanged();

		// Déploie tous les groupes.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// Every group is expanded after each rebuild. Because group clicks are consumed, the
			// groups then stay open.
			listView.expandGroup(i);
		}
	}

	@Override
	public void onClick(View view) {
		// Sets a push-service tag and logs an analytics event before opening the empty edit
		// screen.
		OneSignal.sendTag("hasEmergencyNumber", "true");
		((BaseActivity) getActivity()).getAnalytics().logEvent("TraitementAjoutClic", null);
		Intent i = new Intent(getActivity(), TreatmentEditActivity.class);
		getActivity().startActivity(i);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		// The group position selects the day in dates, and the child position indexes that day's
		// treatment list.
		Treatment treatment  = (Treatment) adapter.getChild(groupPosition, childPosition);

		// Détail de l'item
		Intent i = new Intent(getActivity(), TreatmentDetailActivity.class);
		// The detail screen receives only the treatment id, under "EXTRAS_TREATMENT_ID".
		i.putExtra("EXTRAS_TREATMENT_ID", treatment.getId());
		getActivity().startActivity(i);

		// Returning true marks the click as handled.
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Consuming the click stops ExpandableListView from toggling the group.
		return true;
	}

	/**
	 * Treatment Adapter.
	 * Gère l'empreinte du groupe de traitement,
	 * et l'empreinte de chaque ligne de traitement.
	 */
	private class TreatmentAdapter extends BaseExpandableListAdapter {

		/*
		 * Data 
		 */

		/** Inflater. */
		private LayoutInflater inflater;

		/**
		 * Constructeur.
		 * @param context Le contexte.
		 */
		@SuppressWarnings("static-access")
		public TreatmentAdapter(Context context) {
			// The inflater comes from the application context that onCreateView passes in.
			inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions (see getGroupId and getChildId), and positions shift when refresh
			// adds days or re-sorts, so ids are declared unstable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public int getGroupCount() {
			// One group for each distinct day timestamp collected by refresh.
			return dates.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return dates.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			// Récupére la vue
			if (convertView == null || !(convertView.getTag() instanceof GroupViewHolder)) {
				// A new header is inflated when there is no recycled view, or when the recycled
				// view is a child row, whose tag is not a GroupViewHolder.
				convertView = inflater.inflate(R.layout.itemview_header, parent, false);
				GroupViewHolder groupViewHolder = new GroupViewHolder();
				groupViewHolder.dateText = (TextView) convertView.findViewById(R.id.textViewDate);
				convertView.setTag(groupViewHolder);
			}

			// Texte de la date
			String formatDate = DateHelper.formatRelativeDate(new Date((Long) getGroup(groupPosition)), new Date());

			// Alimente
			GroupViewHolder groupViewHolder = ((GroupViewHolder) convertView.getTag());
			// The label is computed on every bind relative to the current time, so it can change
			// between binds.
			groupViewHolder.dateText.setText(formatDate);

			// Retourne
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Relies on every entry of dates having a map entry. refresh guarantees this by
			// filling both together.
			return treatmentsByDate.get(dates.get(groupPosition)).size();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return treatmentsByDate.get(dates.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// Récupére la vue
			if (convertView == null || !(convertView.getTag() instanceof ChildViewHolder)) {
				// Same check as the group view: a recycled header row is never reused as a child
				// row.
				convertView = inflater.inflate(R.layout.itemview_treatment, parent, false);
				ChildViewHolder childViewHolder = new ChildViewHolder();
				childViewHolder.icon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
				childViewHolder.titleText = (TextView) convertView.findViewById(R.id.textViewTitle);
				childViewHolder.subtitleText = (TextView) convertView.findViewById(R.id.textViewSubtitle);
				convertView.setTag(childViewHolder);
			}

			// Traitement de la ligne
			final Treatment curTreatment = (Treatment) getChild(groupPosition, childPosition);

			// Alimente
			ChildViewHolder childViewHolder = ((ChildViewHolder) convertView.getTag());
			childViewHolder.titleText.setText(curTreatment.getTitle());
			childViewHolder.subtitleText.setText(curTreatment.getSubtitle());
			// getIcon supplies a drawable resource id.
			childViewHolder.icon.setImageResource(curTreatment.getIcon());

			// Retourne
			return convertView;
		}

		/**
		 * ViewHolder.
		 * Optimise l'utilisation de findViewById(int)
		 */
		private class GroupViewHolder {
			public TextView dateText;
		}

		/**
		 * ViewHolder.
		 * Optimise l'utilisation de findViewById(int)
		 */
		private class ChildViewHolder {
			public TextView titleText;
			public TextView subtitleText;
			public ImageView icon;
		}
	}
}
