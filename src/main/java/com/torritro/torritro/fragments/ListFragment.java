/*
 * Shows one of four profile lists chosen by the "index" argument: likes, check-ins, reminders or
 * badges. onCreate picks the colors and title for that index, onCreateView shows a list for the
 * first three and a grid for badges, and onStart requests the data. Replies come back through
 * marshalledResult: process 15 builds the adapter from the fetched objects, while processes 5 and
 * 7 remove an item after a successful unset started from a row's button. The inner adapter
 * inflates a different row layout for badges and adds an action button to rows for likes and
 * reminders.
 */
package com.torritro.torritro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torritro.torritro.Charon;
import com.torritro.torritro.ImageFetcher;
import com.torritro.torritro.R;
import com.torritro.torritro.objects.MultiObject;
import com.torritro.torritro.views.FetcherImageView;

import java.util.ArrayList;
import java.util.List;

public class ListFragment extends KronosFragment {
	
	private Charon charon;
	private int index;
	private int title;
	private int itemColor, itemTextColor;
	
	private LayoutInflater inflater;
	
	private ImageFetcher fetcher;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared instance; its context is set to this fragment's activity before any request is
		// made.
		this.charon = Charon.getInstance();
		this.charon.setContext(getActivity());
		this.fetcher = ImageFetcher.getInstance(getActivity());
		
		// Bundle.getInt returns 0 when the key is absent, so a missing index shows the likes list.
		this.index = getArguments().getInt("index");
		switch (index) {
		case 0: //likes
			itemColor = getResources().getColor(R.color.profile_section_like);
			itemTextColor = getResources().getColor(R.color.text_white);
			title = R.string.list_title_likes;
			break;
		case 1: //check ins
			itemColor = getResources().getColor(R.color.profile_section_checkin);
			itemTextColor = getResources().getColor(R.color.effe_dark);
			title = R.string.list_title_checkin;
			break;
		case 2: //reminders
			itemColor = getResources().getColor(R.color.profile_section_remind);
			itemTextColor = getResources().getColor(R.color.text_white);
			title = R.string.list_title_remind;
			break;
		case 3: //badges
			itemColor = getResources().getColor(R.color.profile_section_fav);
			itemTextColor = getResources().getColor(R.color.text_white);
			title = R.string.list_title_badges;
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		
		this.textTitle = (TextView) v.findViewById(R.id.list_title);
		this.list = (ListView) v.findViewById(R.id.list_list);
		this.grid = (GridView) v.findViewById(R.id.list_grid);
		
		this.textTitle.setTypeface(tGothic);
		this.textTitle.setText(title);
		
		// Badges keep the layout's own background, while every other list takes its section color.
		if (index != 3) {
			v.setBackgroundColor(itemColor);
		}
		
		if (index == 3) {
			list.setVisibility(View.GONE);
			grid.setVisibility(View.VISIBLE);
		}
		
		return v;
	}
	
	private TextView textTitle;
	private ListView list;
	private GridView grid;
	private MultiAdapter adapter;
	
	@Override
	public void onStart() {
		super.onStart();
		showProgress();
		// The reply arrives later through marshalledResult as process 15, which hides the progress
		// indicator shown here.
		charon.getList(index);
	}
	
	@Override
	public void marshalledResult(int process, int result) {
		super.marshalledResult(process, result);
		
		// Replies for any other process are ignored, and the progress indicator is left as it is.
		if (process != 5 && process != 7 && process != 15) {
			return;
		}
		
		hideProgress();
		
		if (process == 5) {
			// A result of 0 is treated as success, and the object whose eventId equals
			// charon.p4_eid is removed.
			if (result == 0) {
				adapter.unsetRemind(charon.p4_eid);
			}
		}
		
		if (process == 7) {
			if (result == 0) {
				adapter.unsetLike(charon.p6_programId);
			}
		}
		
		if (process == 15) {
			// On failure, progress is hidden but no adapter is set, so the view stays empty.
			if (result != 0) {
				return;
			}
			
			// Copies the fetched objects, so removals made through the adapter do not change
			// charon.p15_objects.
			adapter = new MultiAdapter(getActivity(), 0, new ArrayList<MultiObject>(charon.p15_objects));
			if (index == 3) {
				grid.setAdapter(adapter);
			} else {
				list.setAdapter(adapter);
			}
		}
		
	}
	
	private class MultiAdapter extends ArrayAdapter<MultiObject> {
		
		private List<MultiObject> objects;

		public MultiAdapter(Context context, int resource, List<MultiObject> objects) {
			super(context, resource, objects);
			this.objects = objects;
		}
		
		@Override
		public View getView(final int position, View cView, ViewGroup parent) {
			// Per-view setup such as fonts, colors, button icon and scale type happens only at
			// inflation; the binding below runs on every call.
			if (cView == null) {
				if (index == 3) {
					cView = inflater.inflate(R.layout.item_list_badge, parent, false);
					
					((FetcherImageView) cView.findViewById(R.id.item_list_badge_image)).setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					cView = inflater.inflate(R.layout.item_list_multi, parent, false);
					
					((TextView) cView.findViewById(R.id.item_list_multi_title)).setTypeface(tGothic);
					
					((TextView) cView.findViewById(R.id.item_list_multi_title)).setTextColor(itemTextColor);
					
					// Only likes and reminders get a visible action button; check-in rows keep the
					// layout's default.
					switch (index) {
					case 0:
						cView.findViewById(R.id.item_list_multi_button).setVisibility(View.VISIBLE);
						
						((ImageButton) cView.findViewById(R.id.item_list_multi_button)).setImageResource(R.drawable.list_item_button_like);
						break;
					case 2:
						cView.findViewById(R.id.item_list_multi_button).setVisibility(View.VISIBLE);
						
						((ImageButton) cView.findViewById(R.id.item_list_multi_button)).setImageResource(R.drawable.list_item_button_remind);
						break;
					}
					
					((FetcherImageView) cView.findViewById(R.id.item_list_multi_image)).setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
			
			// Badge rows show only an image, while other rows show a title and an image.
			if (index != 3) {
				((TextView) cView.findViewById(R.id.item_list_multi_title)).setText(getItem(position).title);
				fetcher.getImage(fetcher.new RemoteImage("http://www.media-site.example" + getItem(position).image), (FetcherImageView) cView.findViewById(R.id.item_list_multi_image));
			} else {
				fetcher.getImage(fetcher.new RemoteImage("http://www.media-site.example" + getItem(position).image), (FetcherImageView) cView.findViewById(R.id.item_list_badge_image));
			}
			
			switch (index) {
			case 0:
				cView.findViewById(R.id.item_list_multi_button).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						showProgress();
						// Progress stays shown until marshalledResult receives process 7, which
						// removes the row.
						charon.unsetLike(getItem(position).objectId);
					}
				});
				break;
			case 2:
				cView.findViewById(R.id.item_list_multi_button).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						showProgress();
						charon.unsetReminder(getItem(position).eventId);
					}
				});
				break;
			}
			
			return cView;
		}
		
		/**
		 * Removes the first object with a matching id from the same list the ArrayAdapter holds;
		 * breaking right after the removal stops the for-each loop from advancing over the changed
		 * list. With no match, nothing is removed, but the view still refreshes.
		 */
		public void unsetLike(int objectId) {
			for (MultiObject obj:objects) {
				if (obj.objectId == objectId) {
					objects.remove(obj);
					break;
				}
			}
			
			notifyDataSetChanged();
		}
		
		/**
		 * Same search as unsetLike, matched on eventId instead of objectId.
		 */
		public void unsetRemind(int eventId) {
			for (MultiObject obj:objects) {
				if (obj.eventId == eventId) {
					objects.remove(obj);
					break;
				}
			}
			
			notifyDataSetChanged();
		}
		
	}

}
