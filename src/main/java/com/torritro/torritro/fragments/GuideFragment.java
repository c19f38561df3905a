/*
 * Displays the schedule for one day chosen from a row of picker entries, with a live header row
 * and a sticky live bar shown only for the first entry. onStart asks charon for live info, and its
 * asynchronous replies arrive in marshalledResult, which fills the header from charon's p3 fields
 * and then calls setDate. setDate either builds a GuideAdapter from DbHelper rows at once or sends
 * a remote request. In the remote case it stores lastDay, lastMonth and lastYear so the later
 * reply can read that same day back from the database. Remind and like buttons on each row send
 * requests through charon, and their replies patch the adapter's items in place. currDate,
 * targetView and forceDate tie together the picker selection, the expanded row and forced reloads.
 */
package com.torritro.torritro.fragments;

import android.animation.LayoutTransition;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.torritro.torritro.Charon;
import com.torritro.torritro.DbHelper;
import com.torritro.torritro.ImageFetcher;
import com.torritro.torritro.R;
import com.torritro.torritro.Utils;
import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.objects.DayGuideObject;
import com.torritro.torritro.views.FetcherImageView;

import java.util.Calendar;
import java.util.List;

/**
 * Fields and helpers such as tGothic, tUtopia, isTablet, showProgress, hideProgress, loadFrag and
 * realHeight are used here without being declared, so they come from KronosFragment.
 */
public class GuideFragment extends KronosFragment {

	// Members
	private ImageFetcher fetcher;
	/**
	 * Shared instance obtained in onCreate. Requests go out through it, replies come back via
	 * marshalledResult, and its p3_, p4_ and p6_ fields are read there after a reply.
	 */
	private Charon charon;
	/**
	 * Opened and closed around each use: openWrite and close in setDate, open and close in
	 * marshalledResult.
	 */
	private DbHelper dbh;

	/**
	 * Kept from onCreateView so that marshalledResult and GuideAdapter.getView can inflate the
	 * header and rows later.
	 */
	private LayoutInflater inflater;

	/**
	 * The one phone row currently expanded with its option buttons, or null. openOptions and
	 * closeOptions keep it in step with targetViewPosition.
	 */
	private View targetView = null;
	/**
	 * Adapter position of targetView, or -1 when no row is expanded. getView compares against it
	 * so a recycled view shows the right expanded state.
	 */
	private int targetViewPosition = -1;

	/**
	 * Current time moved back six hours, so times before 06:00 still count as the previous day;
	 * for example, at 03:00 the picker's first entry carries yesterday's date.
	 */
	private Calendar cal;

	/**
	 * Index of the selected picker child, or -1 until setDate first runs. Index 0 is the only day
	 * that can show the live header and bar.
	 */
	private int currDate = -1;

	private ListView list;
	/**
	 * Live header row, inflated again on each successful id 3 reply. It is attached to list only
	 * while currDate is 0 and hasLive is set.
	 */
	private View listHeader;

	private LinearLayout dayPicker;
	private View buttonPicker;
	/**
	 * Phone-only overlay shown together with the picker. The picker button tests its visibility to
	 * decide whether to open or close, and tapping it closes the picker.
	 */
	private View shield;

	/**
	 * Phone-only labels that mirror the selected picker child's two texts in setDate.
	 */
	private TextView buttonDay;
	private TextView buttonDate;

	private TextView liveTime;
	private TextView liveTitle;
	private TextView liveSubtitle;
	/**
	 * Bar repeating the live info. It is made visible only for today and, while scrolling, is
	 * pinned beneath the header.
	 */
	private View liveBar;
	
	/**
	 * Reused by getTimeStringFromTimestamp, so each call overwrites its value.
	 */
	private Time time;
	
	/**
	 * Day, 1-based month and year of the last day requested remotely, read back when reply 8 or 14
	 * arrives.
	 */
	private int lastDay;
	private int lastMonth;
	private int lastYear;
	
	/**
	 * Set once an id 3 reply with status 0 has filled the header and never reset here. It gates
	 * the header, the bar tracking while scrolling, and passing p3_start to the day query.
	 */
	private boolean hasLive = false;
	/**
	 * Makes the next setDate reload even when the index is unchanged. It is set in onPause and
	 * when live info arrives while today is shown, and cleared by setDate.
	 */
	private boolean forceDate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		charon = Charon.getInstance();
		charon.setContext(getActivity());
		fetcher = ImageFetcher.getInstance(getActivity());
		dbh = DbHelper.getInstance(getActivity());
		
		time = new Time();
		
		cal = Calendar.getInstance();
		// Same six-hour shift that setDate applies to offCal, so each picker label matches the day
		// that entry loads.
		cal.add(Calendar.HOUR, -6);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		// Inflate main
		View v = inflater.inflate(R.layout.fragment_guide, container, false);

		list = (ListView) v.findViewById(R.id.guide_list);

		dayPicker = (LinearLayout) v.findViewById(R.id.guide_daypicker);

		liveBar = v.findViewById(R.id.guide_live_bar);

		liveTime = (TextView) v.findViewById(R.id.guide_live_time);
		liveTitle = (TextView) v.findViewById(R.id.guide_live_title);
		liveSubtitle = (TextView) v.findViewById(R.id.guide_live_subtitle);

		// The picker button, shield and button labels exist only in the phone layout. On tablets
		// these fields stay null, so every use of them is behind an isTablet check.
		if (!isTablet()) {
			shield = v.findViewById(R.id.guide_shield);

			buttonDay = (TextView) v.findViewById(R.id.guide_button_picker_day);
			buttonDate = (TextView) v
					.findViewById(R.id.guide_button_picker_date);

			buttonDay.setTypeface(tGothic);
			buttonDate.setTypeface(tGothic);

			buttonPicker = v.findViewById(R.id.guide_button_picker);
			buttonPicker.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The shield's visibility doubles as the picker's open flag.
					if (shield.getVisibility() == View.VISIBLE) {
						hidePicker();
					} else {
						showPicker();
					}
				}
			});

			shield.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hidePicker();
				}
			});
		}
		
		liveBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoLive();
			}
		});

		// May call setDate for a preset gotoDate argument, which touches list, liveBar, dbh and
		// the phone buttons, so all of them must be assigned before this call.
		buildPicker();

		// Typefaces
		liveTime.setTypeface(tGothic);
		liveTitle.setTypeface(tGothic);
		liveSubtitle.setTypeface(tGothic);
		
		((TextView)(((ViewGroup)(((ViewGroup)liveBar).getChildAt(0))).getChildAt(0))).setTypeface(tGothic);
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (hasLive) {
					// Keep the live bar under the header, sticking to the top once the header scrolls away
					int value;
						// Header bottom in the parent's coordinates minus the height of its second
						// child. For example, list top 0, header top -50, height 300 and child
						// height 100 give 150. Once the header has moved more than 200 up, the
						// value turns negative and is clamped to 0.
						value = list.getTop()+listHeader.getTop()+listHeader.getHeight()-((ViewGroup)listHeader).getChildAt(1).getHeight();
					liveBar.setTranslationY(value > 0 ? value : 0);
				}
			}
		});

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Track view
		getTracker().set(Fields.SCREEN_NAME, "Guide");
		getTracker().send(MapBuilder.createAppView().build());
		
		// Its reply comes back through marshalledResult; the progress shown next is hidden there
		// when one of the handled ids arrives.
		charon.getCurrentLiveInfo();
		
		showProgress();
	}

	private String getTimeStringFromTimestamp(long stamp) {
		time.set(stamp);
		// %k is the hour 0–23 padded with a space and %M is two-digit minutes, so 9:05 gives "
		// 9:05".
		return time.format("%k:%M");
	}

	private void showPicker() {
		shield.setVisibility(View.VISIBLE);
		dayPicker.setVisibility(View.VISIBLE);
	}

	private void hidePicker() {
		shield.setVisibility(View.INVISIBLE);
		dayPicker.setVisibility(View.INVISIBLE);
	}

	@Override
	public void marshalledResult(int processId, int processResult) {
		super.marshalledResult(processId, processResult);

		// Every handled id first hides the progress indicator; any other id is left to the
		// superclass alone.
		if (processId == 3 || processId == 4 || processId == 5 || processId == 6 || processId == 7 || processId == 14 || processId == 8) {
			hideProgress();

			// Status 0 on id 3 builds a fresh header and fills the live bar texts from charon's p3
			// fields.
			if (processId == 3 && processResult == 0) {
				listHeader = inflater.inflate(R.layout.item_guide_live, list, false);
				listHeader.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoLive();
					}
				});
				if (isTablet()) {
					((FetcherImageView) listHeader.findViewById(R.id.item_guide_guide_thumb)).setScaleType(ImageView.ScaleType.CENTER_CROP);
					// The tablet header takes 30% of realHeight (1000 px gives 300) and loads
					// p3_image_super with centre crop. Phones load p3_image at the layout's own
					// height.
					listHeader.getLayoutParams().height = Math.round(super.realHeight*0.3f);
					fetcher.getImage(fetcher.new RemoteImage("http://www.tvchannel.example"+charon.p3_image_super), (FetcherImageView) listHeader.findViewById(R.id.item_guide_guide_thumb));
				} else {
					fetcher.getImage(fetcher.new RemoteImage("http://www.tvchannel.example"+charon.p3_image), (FetcherImageView) listHeader.findViewById(R.id.item_guide_guide_thumb));
				}
				liveTitle.setText(charon.p3_title);
				liveSubtitle.setText(charon.p3_subtitle);
				liveTime.setText(getTimeStringFromTimestamp(charon.p3_start));
				
				hasLive = true;
				
				// If today is already shown, its list was built without the header, so forceDate
				// makes setDate(0) rebuild it with the header and p3_start.
				if (currDate == 0) {
					liveBar.setVisibility(View.VISIBLE);
					forceDate = true;
					setDate(0);
				}
			} else if ((processId == 8 && processResult == 0) || processId == 14) {
				// Id 14 is handled whatever its status, while id 8 is handled only on status 0.
				dbh.open();
				GuideAdapter adapter;
				// lastDay, lastMonth and lastYear were stored by setDate when the remote request
				// was sent. Only today with live info passes charon.p3_start to the query, matching
				// the choice made in setDate.
				if (currDate == 0 && hasLive)
					adapter = new GuideAdapter(getActivity(), 0, dbh.getGuideObjectForDay(lastDay, lastMonth, lastYear, charon.p3_start).shows);
				else
					adapter = new GuideAdapter(getActivity(), 0, dbh.getGuideObjectForDay(lastDay, lastMonth, lastYear).shows);
				dbh.close();
				list.setAdapter(adapter);
			} else if (processResult == 0 && processId == 4) {
				// Ids 4 to 7 only patch matching items in the current adapter and redraw; the
				// database is not queried again.
				getRealAdapter().setRemind(charon.p4_pid, charon.p4_eid);
			} else if (processResult == 0 && processId == 5) {
				getRealAdapter().setUnremind(charon.p4_eid);
			} else if (processResult == 0 && processId == 6) {
				getRealAdapter().setLiked(charon.p6_programId);
			} else if (processResult == 0 && processId == 7) {
				getRealAdapter().setUnliked(charon.p6_programId);
			}
			
			// After any id 3 reply, successful or not, the first one selects today when nothing is
			// chosen yet. Later replies re-apply currDate, which reloads only if forceDate is set.
			if (processId == 3)
				if (currDate == -1)
					setDate(0);
				else
					setDate(currDate);
		}
	}

	private GuideAdapter getRealAdapter() {
		// While a header is attached, ListView wraps the adapter in a HeaderViewListAdapter, so
		// the GuideAdapter has to be unwrapped.
		return list.getHeaderViewsCount() > 0 ? (GuideAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()
											  : (GuideAdapter) list.getAdapter();
	}

	private void openOptions(View v, int position) {
		// Only one row is expanded at a time, so the previous one is collapsed first.
		if (targetView != null)
			closeOptions(targetView);
		targetView = v;
		targetViewPosition = position;
		((ViewGroup) targetView).setLayoutTransition(new LayoutTransition());
		v.findViewById(R.id.item_guide_guide_remind).setVisibility(View.VISIBLE);
		v.findViewById(R.id.item_guide_guide_like).setVisibility(View.VISIBLE);
		v.findViewById(R.id.item_guide_guide_invite).setVisibility(View.VISIBLE);
		v.findViewById(R.id.item_guide_guide_description).setVisibility(View.VISIBLE);
		v.setBackgroundColor(getResources().getColor(R.color.text_white));
		v.findViewById(R.id.item_guide_guide_time).setBackgroundColor(getResources().getColor(R.color.effe_really_dark));
	}

	private void closeOptions(View v) {
		((ViewGroup) v).setLayoutTransition(null);
		v.findViewById(R.id.item_guide_guide_remind).setVisibility(View.GONE);
		v.findViewById(R.id.item_guide_guide_like).setVisibility(View.GONE);
		v.findViewById(R.id.item_guide_guide_invite).setVisibility(View.GONE);
		v.findViewById(R.id.item_guide_guide_description).setVisibility(View.GONE);
		v.setBackgroundColor(getResources().getColor(R.color.item_guide_back));
		v.findViewById(R.id.item_guide_guide_time).setBackgroundColor(getResources().getColor(R.color.effe_dark));
		// Clearing both fields makes getView draw every row collapsed.
		targetView = null;
		targetViewPosition = -1;
	}

	private void buildPicker() {
		// Cloned so that stepping through days leaves cal unchanged, because the weekday labels
		// still read from cal.
		Calendar pCal = (Calendar)cal.clone();

		final String[] weekdays;

		if (isTablet())
			weekdays = getResources().getStringArray(R.array.guide_weekdays);
		else
			weekdays = getResources().getStringArray(R.array.guide_weekdays_short);
		
		Calendar check = null;
		int preset = -1;
		// gotoDate must be an 8-character string, split as 4 digits of year, 2 of month and 2 of
		// day. Integer.valueOf throws NumberFormatException on non-digit text.
		if (getArguments() != null && getArguments().containsKey("gotoDate") && getArguments().getString("gotoDate").length() == 8) {
			String date = getArguments().getString("gotoDate");
			check = Calendar.getInstance();
			// Month is lowered by one for Calendar's zero-based months. The time of day stays
			// current, since only year, month and day are compared below.
			check.set(Integer.valueOf(date.substring(0, 4)), Integer.valueOf(date.substring(4, 6))-1, Integer.valueOf(date.substring(6, 8)));
		}
		
		for (int i = 0; i < dayPicker.getChildCount(); i++) {
			final int j = i;
			// Child i shows cal plus i days, so the preset matches only when gotoDate falls within
			// the picker's span. A date outside that span leaves preset at -1.
			if (i > 0) {
				pCal.add(Calendar.DATE, 1);
			}
			if (check != null && pCal.get(Calendar.YEAR) == check.get(Calendar.YEAR) &&
					pCal.get(Calendar.MONTH) == check.get(Calendar.MONTH) && pCal.get(Calendar.DAY_OF_MONTH) == check.get(Calendar.DAY_OF_MONTH))
				preset = j;

			((TextView) ((ViewGroup) dayPicker.getChildAt(i)).getChildAt(0)).setTypeface(tGothic);
			((TextView) ((ViewGroup) dayPicker.getChildAt(i)).getChildAt(1)).setTypeface(tGothic);

			if (i == 0)
				((TextView) ((ViewGroup) dayPicker.getChildAt(i)).getChildAt(0)).setText(getResources().getString(R.string.guide_today));
			else
				((TextView) ((ViewGroup) dayPicker.getChildAt(i)).getChildAt(0)).setText(weekdays[(cal.get(Calendar.DAY_OF_WEEK) + i) % 7]);

			((TextView) ((ViewGroup) dayPicker.getChildAt(i)).getChildAt(1)).setText(""
					+ String.format("%02d", pCal.get(Calendar.DAY_OF_MONTH))
					+ "/"
					+ String.format("%02d", pCal.get(Calendar.MONTH) + 1));

			dayPicker.getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// j is a final copy of i, so each listener selects its own child.
					setDate(j);
				}
			});
		}
		
		// Selecting the preset here sets currDate, so the later id 3 reply re-applies this day
		// instead of switching to today.
		if (preset != -1)
			setDate(preset);
	}

	private void setDate(int index) {
		// Repeated taps on the selected day do nothing unless forceDate is set.
		if (currDate != index || forceDate) {
			forceDate = false;
			// De-select the previous value only if exists
			if (currDate != -1) {
				// Restores the off colours on the old child before currDate moves.
				dayPicker.getChildAt(currDate).setSelected(false);
				((TextView) ((ViewGroup) dayPicker.getChildAt(currDate))
						.getChildAt(0)).setTextColor(getResources().getColor(
						R.color.text_picker_day_off));
				((TextView) ((ViewGroup) dayPicker.getChildAt(currDate))
						.getChildAt(1)).setTextColor(getResources().getColor(
						R.color.text_picker_date_off));
			}

			if (currDate  == 0) {
				// Leaving today, or reloading it, detaches the header. It is attached again below
				// only when the new index is 0 and hasLive is set.
				list.removeHeaderView(listHeader);
			}
			
			// Set the new value
			currDate = index;
			dayPicker.getChildAt(currDate).setSelected(true);
			((TextView) ((ViewGroup) dayPicker.getChildAt(currDate))
					.getChildAt(0)).setTextColor(getResources().getColor(
					R.color.text_picker_day_on));
			((TextView) ((ViewGroup) dayPicker.getChildAt(currDate))
					.getChildAt(1)).setTextColor(getResources().getColor(
					R.color.text_picker_date_on));

			if (!isTablet()) {
				// Set the buttons dates
				buttonDay
						.setText(((TextView) ((ViewGroup) dayPicker
								.getChildAt(currDate)).getChildAt(0)).getText()
								.toString());
				buttonDate
						.setText(((TextView) ((ViewGroup) dayPicker
								.getChildAt(currDate)).getChildAt(1)).getText()
								.toString());
			}

			// Hidden below when the rows are built locally; otherwise it is hidden when the remote
			// reply reaches marshalledResult.
			showProgress();

			Calendar offCal = Calendar.getInstance();
			// The target day is now plus index days, moved back six hours like cal, so it matches
			// the picker child's label.
			offCal.add(Calendar.DAY_OF_YEAR, index);
			
			offCal.add(Calendar.HOUR, -6);
			
			dbh.openWrite();

			// The adapter is cleared before addHeaderView, so the adapter set afterwards is
			// wrapped together with the header.
			list.setAdapter(null);
			if (currDate == 0) {
				if (hasLive) {
					liveBar.setVisibility(View.VISIBLE);
					list.addHeaderView(listHeader);
				}
			}
			else
				liveBar.setVisibility(View.INVISIBLE);

			// A result of 1 or 2 means the day is read locally, and anything else falls through to
			// a remote fetch. With 1, a logged-in user still requests the authenticated guide
			// remotely.
			int hasGuide = dbh.hasGuideForDay(offCal.get(Calendar.DAY_OF_MONTH),
					offCal.get(Calendar.MONTH) + 1, offCal.get(Calendar.YEAR));

			if (hasGuide == 1) {
				if (charon.isLogged()) {
					// Stored so that the id 8 or 14 reply reads this same day back.
					lastDay = offCal.get(Calendar.DAY_OF_MONTH);
					lastMonth = offCal.get(Calendar.MONTH) + 1;
					lastYear = offCal.get(Calendar.YEAR);
					
					charon.getAuthGuideForDay(offCal.get(Calendar.DAY_OF_MONTH),
							offCal.get(Calendar.MONTH) + 1,
							offCal.get(Calendar.YEAR));
				} else {
					GuideAdapter adapter;
					// Only today with live info passes p3_start to the query.
					if (currDate == 0 && hasLive)
						adapter = new GuideAdapter(getActivity(), 0, dbh.getGuideObjectForDay(offCal.get(Calendar.DAY_OF_MONTH),
								offCal.get(Calendar.MONTH) + 1,
								offCal.get(Calendar.YEAR), charon.p3_start).shows);
					else
						adapter = new GuideAdapter(getActivity(), 0, dbh.getGuideObjectForDay(offCal.get(Calendar.DAY_OF_MONTH),
								offCal.get(Calendar.MONTH) + 1,
								offCal.get(Calendar.YEAR)).shows);
					list.setAdapter(adapter);
					
					hideProgress();
				}
			} else if (hasGuide == 2) {
				GuideAdapter adapter;
				if (currDate == 0 && hasLive)
					adapter = new GuideAdapter(getActivity(), 0, dbh.getGuideObjectForDay(offCal.get(Calendar.DAY_OF_MONTH),
							offCal.get(Calendar.MONTH) + 1,
							offCal.get(Calendar.YEAR), charon.p3_start).shows);
				else
					adapter = new GuideAdapter(getActivity(), 0, dbh.getGuideObjectForDay(offCal.get(Calendar.DAY_OF_MONTH),
							offCal.get(Calendar.MONTH) + 1,
							offCal.get(Calendar.YEAR)).shows);
				list.setAdapter(adapter);
				hideProgress();
			} else { // Not present, get from remote
				lastDay = offCal.get(Calendar.DAY_OF_MONTH);
				lastMonth = offCal.get(Calendar.MONTH) + 1;
				lastYear = offCal.get(Calendar.YEAR);
				
				charon.getGuideForDay(offCal.get(Calendar.DAY_OF_MONTH),
						offCal.get(Calendar.MONTH) + 1,
						offCal.get(Calendar.YEAR));
			}
			// Closed even while a remote request is pending; marshalledResult reopens the database
			// when the reply arrives.
			dbh.close();
		}
	}

	/**
	 * Adapter over one day's items. The list passed in is also kept in objects, so the set and
	 * unset methods can change items in place.
	 */
	private class GuideAdapter extends ArrayAdapter<DayGuideObject.GuideObject> {

		private List<DayGuideObject.GuideObject> objects;
		
		public GuideAdapter(Context context, int resource,
				List<DayGuideObject.GuideObject> objects) {
			super(context, resource, objects);
			
			this.objects = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Fonts and scale type are set once per inflated view. Everything below is set again
			// on every call because views are recycled between positions.
			if (convertView == null) { // Set fonts and stuff
				convertView = inflater.inflate(R.layout.item_guide_regular, parent, false);

				((FetcherImageView) convertView.findViewById(R.id.item_guide_guide_thumb)).setScaleType(ImageView.ScaleType.CENTER_CROP);

				((TextView) convertView.findViewById(R.id.item_guide_guide_description)).setTypeface(tUtopia);
				((TextView) convertView.findViewById(R.id.item_guide_guide_time)).setTypeface(tGothic);
				((TextView) convertView.findViewById(R.id.item_guide_guide_title)).setTypeface(tGothic);
				((TextView) convertView.findViewById(R.id.item_guide_guide_subtitle)).setTypeface(tGothic);
			}

			// On phones the expanded state follows targetViewPosition, not whatever state the
			// recycled view had before.
			if (!isTablet()) {
				if (position == targetViewPosition) { // If the option is still open, keep it open
					convertView.findViewById(R.id.item_guide_guide_remind).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.item_guide_guide_like).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.item_guide_guide_invite).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.item_guide_guide_description).setVisibility(View.VISIBLE);
					convertView.setBackgroundColor(getResources().getColor(R.color.text_white));
					convertView.findViewById(R.id.item_guide_guide_time).setBackgroundColor(getResources().getColor(R.color.effe_really_dark));
				} else { // Close if open
					convertView.findViewById(R.id.item_guide_guide_remind).setVisibility(View.GONE);
					convertView.findViewById(R.id.item_guide_guide_like).setVisibility(View.GONE);
					convertView.findViewById(R.id.item_guide_guide_invite).setVisibility(View.GONE);
					convertView.findViewById(R.id.item_guide_guide_description).setVisibility(View.GONE);
					convertView.setBackgroundColor(getResources().getColor(R.color.item_guide_back));
					convertView.findViewById(R.id.item_guide_guide_time).setBackgroundColor(getResources().getColor(R.color.effe_dark));
				}
			}

			((TextView) convertView.findViewById(R.id.item_guide_guide_time)).setText(getTimeStringFromTimestamp(getItem(position).start));
			
			// Replaces the two placeholders in guide_invite with the item's title and with its
			// link appended to a fixed host prefix.
			final String shareText = getResources().getString(R.string.guide_invite).replace("[PROGRAM_TITLE]", getItem(position).title).replace("[PROGRAM_LINK]", "http://www.tvchannel.example"+getItem(position).link);

			// Click listeners for the options
			if (getItem(position).link.equals("")) { // If the item has no link, inhibit the actions
				convertView.findViewById(R.id.item_guide_guide_remind).setSelected(false);
				convertView.findViewById(R.id.item_guide_guide_remind).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(getContext(), R.string.guide_nooption, Toast.LENGTH_LONG).show();
					}
				});
				convertView.findViewById(R.id.item_guide_guide_invite).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(getContext(), R.string.guide_nooption, Toast.LENGTH_LONG).show();
					}
				});
			} else {
				// remind == 1 drives the selected state, which the click handler reads to choose
				// between unsetReminder and setReminder.
				if (getItem(position).remind == 1) 
					convertView.findViewById(R.id.item_guide_guide_remind).setSelected(true); // If it's a reminder, show in highlight
				else
					convertView.findViewById(R.id.item_guide_guide_remind).setSelected(false);
				convertView.findViewById(R.id.item_guide_guide_remind).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!charon.isLogged()) { // If the user is not authenticated, notify
							Toast.makeText(getActivity(), R.string.common_noauth, Toast.LENGTH_LONG).show();
						} else {
							showProgress();
							// The button's selection changes only later, when setRemind or
							// setUnremind runs on the reply and the row is redrawn.
							if (v.isSelected())
								charon.unsetReminder(getItem(position).event_id);
							else
								charon.setReminder(getItem(position).object_id, getItem(position).event_id);
						}
					}
				});
				convertView.findViewById(R.id.item_guide_guide_invite).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.shareText(getActivity(), shareText);					
					}
				});
			}

			if (getItem(position).object_id == 0) { // If there's no object to like, inhibit the action
				convertView.findViewById(R.id.item_guide_guide_like).setSelected(false);
				convertView.findViewById(R.id.item_guide_guide_like).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(getContext(), R.string.guide_nooption, Toast.LENGTH_LONG).show();
					}
				});
			} else {
				if (getItem(position).liked == 1) 
					convertView.findViewById(R.id.item_guide_guide_like).setSelected(true); // If it's liked, highlight
				else
					convertView.findViewById(R.id.item_guide_guide_like).setSelected(false);
				// A separate listener class carries the object id for this row.
				convertView.findViewById(R.id.item_guide_guide_like).setOnClickListener(new LikeClickListener(getItem(position).object_id));
			}

			if (!isTablet()) {
				// Click listener for opening/closing, open/close if correct target view
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a different row expands it, and tapping the expanded row
						// collapses it.
						if (v != targetView) {
							openOptions(v, position);
						} else {
							closeOptions(v);
						}
					}
				});
			}

			((TextView) convertView.findViewById(R.id.item_guide_guide_description)).setText(getItem(position).description);
			((TextView) convertView.findViewById(R.id.item_guide_guide_title)).setText(getItem(position).title);
			((TextView) convertView.findViewById(R.id.item_guide_guide_subtitle)).setText(getItem(position).subtitle);

			// The item's image path is appended to the same fixed host prefix used for the header
			// and invite link.
			fetcher.getImage(fetcher.new RemoteImage("http://www.tvchannel.example" + getItem(position).image), (FetcherImageView) convertView.findViewById(R.id.item_guide_guide_thumb));

			return convertView;
		}
		
		/**
		 * Marks every item with this object id, so several entries for the same object all update;
		 * notifyDataSetChanged then redraws the rows.
		 */
		public void setLiked(int objectId) {
			for (DayGuideObject.GuideObject obj : objects) {
				if (obj.object_id == objectId)
					obj.liked = 1;
			}
			notifyDataSetChanged();
		}

		public void setUnliked(int objectId) {
			for (DayGuideObject.GuideObject obj : objects) {
				if (obj.object_id == objectId)
					obj.liked = 0;
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Both ids must match here, whereas setUnremind matches on the event id alone.
		 */
		public void setRemind(int objectId, int eventId) {
			for (DayGuideObject.GuideObject obj : objects) {
				if (obj.object_id == objectId && obj.event_id == eventId)
					obj.remind = 1;
			}
			notifyDataSetChanged();
		}

		public void setUnremind(int eventId) {
			for (DayGuideObject.GuideObject obj : objects) {
				if (obj.event_id == eventId)
					obj.remind = 0;
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Like toggle for one object id. The button's selected state, set in getView from liked, picks
	 * the request, and the reply is handled in marshalledResult.
	 */
	private class LikeClickListener implements OnClickListener {

		private int objectId;

		public LikeClickListener(int objectId) {
			super();
			this.objectId = objectId;
		}

		@Override
		public void onClick(View v) {
			if (!charon.isLogged()) {
				Toast.makeText(getActivity(), R.string.common_noauth, Toast.LENGTH_LONG).show();
			} else {
				showProgress();
				if (v.isSelected())
					charon.unsetLike(objectId);
				else
					charon.setLike(objectId);
			}
		}
	}

	private void gotoLive() {
		if (isTablet()) {
			((MainActivity) getActivity()).sidebarToLive();
			loadFrag(new LiveFragment(), false);
		} else {
			// When fromLive was passed in, finishing returns to the previous screen instead of
			// stacking another LiveFragment; otherwise the new fragment receives fromGuide.
			if (getArguments() != null && getArguments().containsKey("fromLive")) {
				finish();
			} else {
				Fragment f = new LiveFragment();
				Bundle args = new Bundle();
				args.putBoolean("fromGuide", true);
				f.setArguments(args);
				loadFrag(f, false);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Forces the next setDate to reload even for the same day, for example when the id 3 reply
		// after onStart re-applies currDate.
		forceDate = true;
	}

	@Override
	public void onStop() {
		// Detaches the header while today is shown, matching the addHeaderView in setDate, so it
		// is not attached a second time when the day is rebuilt.
		if (currDate == 0)
			list.removeHeaderView(listHeader);

		super.onStop();
	}

	@Override
	public boolean onBackPressed() {
		boolean back;

		// On phones an open picker consumes Back by closing; returning true stops the superclass
		// from handling it.
		if (!isTablet() && dayPicker.getVisibility()==View.VISIBLE) {
			hidePicker();
			back = true;
		} else {
			back = super.onBackPressed();
		}

		return back;
	}

}
