/*
 * Shows a list of headings whose rows slide open to reveal a detail text, with an optional image
 * per row, for subclasses that supply the arrays and a logging label. A plain ArrayAdapter builds
 * the rows, and a SlideExpandableListAdapter wraps it to handle the sliding. Each row's expanded
 * look follows the wrapper's open state. Expanding a row also sends an analytics event.
 */
package com.briravo.clarityn.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.briravo.clarityn.ClaritynApplication;
import com.briravo.clarityn.R;
import com.briravo.clarityn.widgets.ExpandableListItem;
import com.tjerkw.slideexpandable.library.AbstractSlideExpandableListAdapter;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

public abstract class ExpandingListFragment extends Fragment {

	private static final String TAG = "ExpandingListFragment";

	private SlideExpandableListAdapter adapter;

	/**
	 * Headings, details and any images are index-aligned: row n reads element n of each, so the
	 * other arrays must be at least as long as the headings.
	 */
	protected abstract String[] getHeadings();

	protected abstract String[] getDetails();
	
	protected abstract String getLoggingTag();

	/**
	 * Returning null puts each heading in the plain title view instead of in the subtitle beside
	 * an image.
	 */
	protected int[] getImages() {
		return null;
	}
	
	
	public ExpandingListFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dropdown_list, container, false);

		ListAdapter baseAdapter = new ArrayAdapter<String>(getActivity(),
		        R.layout.dropdown_list_item, R.id.text1, getHeadings()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.dropdown_list_item, null);
				}
				ExpandableListItem eli = (ExpandableListItem) v;
				// Reading the open state from the wrapper stops recycled rows from showing another
				// row's expanded look. The wrapper field is set before the list asks for any row.
				eli.setExpanded(adapter.isOpen(position));

				String string = getItem(position);
				// Long headings are cut: a 75-character heading becomes its first 62 characters
				// plus " ...", 66 in all, while headings of 63 to 70 characters are kept whole.
				if (string.length() > 70) {
					string = string.substring(0, 62) + " ...";
				}

				TextView title = (TextView) v.findViewById(R.id.title);
				TextView subtitle = (TextView) v.findViewById(R.id.expandable_title);
				TextView text = (TextView) v.findViewById(R.id.expandable_text);

				text.setText(getDetails()[position]);
				int[] imageIds = getImages();
				ImageView imageView = (ImageView) v.findViewById(R.id.image);
				if (imageIds != null) {
					imageView.setImageResource(imageIds[position]);
					imageView.setVisibility(ImageView.VISIBLE);
					title.setVisibility(TextView.GONE);
					subtitle.setText(string);
					subtitle.setVisibility(TextView.VISIBLE);
				} else {
					title.setText(string);
					title.setVisibility(TextView.VISIBLE);
					subtitle.setVisibility(TextView.GONE);
				}

				return v;
			}
		};

		adapter = new SlideExpandableListAdapter(baseAdapter, R.id.expandable);

		ListView listView = (ListView) rootView.findViewById(R.id.content_frame);
		listView.setAdapter(adapter);

		adapter.setItemExpandCollapseListener(new AbstractSlideExpandableListAdapter.OnItemExpandCollapseListener() {
			@Override
			public void onExpand(View view, int position) {
				// The slid view's direct parent must be the ExpandableListItem row. The event
				// label is the full heading, not the cut one shown in the row.
				View listView = (View) view.getParent();
				((ClaritynApplication) getActivity().getApplication()).getTracker()
				        .send(new HitBuilders.EventBuilder()
				                .setCategory("UX")
				                .setAction(getLoggingTag() + " Detail expanded")
				                .setLabel(getHeadings()[position])
				                .build());
				((ExpandableListItem) listView).setExpanded(true);
			}

			@Override
			public void onCollapse(View view, int position) {
				View listView = (View) view.getParent();
				((ExpandableListItem) listView).setExpanded(false);
			}
		});
		return rootView;
	}

}
