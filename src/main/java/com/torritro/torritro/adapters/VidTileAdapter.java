/*
 * Turns a flat list of video tiles into a two-column list by packing two consecutive objects into
 * each row, so row n shows object 2n on the left and object 2n+1 on the right. Each row view is
 * inflated once, and its child views are cached in a TileHolder stored as the view's tag, then
 * rebound whenever the view is reused. Binding sets the title, subtitle and unseen-count text,
 * asks the shared ImageFetcher for each pane's image, and sends taps to the TileClickListener with
 * the tile's id. Rows bound at a higher position than the previous call slide in from the sides,
 * and their unseen badge pops after the slide ends.
 */
package com.torritro.torritro.adapters;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torritro.torritro.ImageFetcher;
import com.torritro.torritro.R;
import com.torritro.torritro.objects.VideoTileObject;
import com.torritro.torritro.views.FetcherImageView;

import java.util.List;

public class VidTileAdapter extends ArrayAdapter<VideoTileObject>{
	
	/**
	 * The same list handed to the ArrayAdapter; rows index into it in pairs rather than one item
	 * per row.
	 */
	private List<VideoTileObject> objects;
	private LayoutInflater inflater;
	/**
	 * Side length in pixels applied to both panes, which makes every tile square.
	 */
	private int itemWidth;
	private ImageFetcher fetcher;
	/**
	 * Position of the most recently bound row; it starts at -1 so the first row, at position 0,
	 * animates.
	 */
	private int lastPosition = -1;
	/**
	 * Typefaces for titles, subtitles and unseen counts respectively, applied once to each newly
	 * inflated row.
	 */
	private Typeface obl, uto, goth;
	
	public VidTileAdapter(Context mContext,
			List<VideoTileObject> objects, ImageFetcher fetcher, int itemWidth,
			Typeface obl, Typeface uto, Typeface goth, TileClickListener listener) {
		super(mContext, 0, objects);
		this.objects = objects;
		this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fetcher = fetcher;
		this.itemWidth = itemWidth;
		
		// The field initializer of tcListener runs before this constructor body, so the value
		// assigned here is the one that stays.
		this.tcListener = listener;
		
		this.obl = obl;
		this.uto = uto;
		this.goth = goth;
	}
	
	@Override
	public int getCount() {
		// Two objects go in each row, rounded up so an odd last object still gets a row: 5 objects
		// give ceil(2.5) = 3 rows.
		return (int) Math.ceil(((float)objects.size()) / 2f);
	}
	
	private VideoTileObject getLeftPaneForPosition(int position) {
		// Always in range for a position below getCount: with 5 objects, the last position 2 reads
		// index 4.
		return objects.get(position*2);
	}
	
	private VideoTileObject getRightPaneForPosition(int position) {
		// Returns null when the row has no second object, e.g. with 5 objects, position 2 asks for
		// index 5, which is past the last index 4.
		return  (position*2+1) > (objects.size() - 1) ? null : objects.get(position*2+1);
	}
	
	@Override
	public View getView(final int position, View cView, ViewGroup parent) {
		TileHolder holder;
		
		// Only a fresh view needs its children looked up, its fonts set and its panes sized; a
		// recycled view already carries all of that in its tag.
		if (cView == null) {
			cView = inflater.inflate(R.layout.item_video_dash_tile, parent, false);
			holder = new TileHolder();
			holder.left = cView.findViewById(R.id.item_video_dash_tile_left);
			holder.right = cView.findViewById(R.id.item_video_dash_tile_right);
			
			holder.leftTitle = (TextView) cView.findViewById(R.id.item_video_dash_tile_left_title);
			holder.leftSub = (TextView) cView.findViewById(R.id.item_video_dash_tile_left_subtitle);
			holder.leftUnseen = (TextView) cView.findViewById(R.id.item_video_dash_tile_left_vidsleft);
			holder.leftImage = (FetcherImageView) cView.findViewById(R.id.item_video_dash_tile_left_image);
			
			holder.leftTitle.setTypeface(obl);
			holder.leftSub.setTypeface(uto);
			holder.leftUnseen.setTypeface(goth);
			
			holder.rightTitle = (TextView) cView.findViewById(R.id.item_video_dash_tile_right_title);
			holder.rightSub = (TextView) cView.findViewById(R.id.item_video_dash_tile_right_subtitle);
			holder.rightUnseen = (TextView) cView.findViewById(R.id.item_video_dash_tile_right_vidsleft);
			
			holder.rightTitle.setTypeface(obl);
			holder.rightSub.setTypeface(uto);
			holder.rightUnseen.setTypeface(goth);
			
			holder.rightImage = (FetcherImageView) cView.findViewById(R.id.item_video_dash_tile_right_image);
			
			cView.findViewById(R.id.item_video_dash_tile_left).setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
			cView.findViewById(R.id.item_video_dash_tile_right).setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
			
			cView.setTag(holder);
		} else {
			holder = (TileHolder) cView.getTag();
		}
		
		// Hidden titles are set to empty strings rather than skipped, so a reused row does not
		// keep the text of an earlier tile.
		if (getLeftPaneForPosition(position).showTitle) {
			holder.leftTitle.setText(getLeftPaneForPosition(position).title);
			holder.leftSub.setText(getLeftPaneForPosition(position).subtitle);
		} else {
			holder.leftTitle.setText("");
			holder.leftSub.setText("");
		}
		
		if (getLeftPaneForPosition(position).unseen > 0) {
			holder.leftUnseen.setVisibility(View.VISIBLE);
			holder.leftUnseen.setText(String.valueOf(getLeftPaneForPosition(position).unseen));
		} else {
			// INVISIBLE rather than GONE keeps the badge's space in the layout.
			holder.leftUnseen.setVisibility(View.INVISIBLE);
		}
		
		// The pane's relative imageUrl is appended to a fixed host to form the fetch address.
		fetcher.getImage(fetcher.new RemoteImage("http://www.media-site.example" + getLeftPaneForPosition(position).imageUrl), holder.leftImage);
		
		// The listener reads the left object again at click time from the captured position, so it
		// reports the id of whatever object sits there when tapped.
		holder.left.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				tcListener.onTileClicked(getLeftPaneForPosition(position).id);
			}
			
		});
		
		// Only rows past the last bound one animate, so scrolling back up rebinds rows without
		// sliding them; lastPosition is updated at the end of every call.
		if (position > lastPosition) {
			// Slides the pane in from 80% of its own width to the left and 10% of its own height
			// below, back to its resting place over 300 ms.
			TranslateAnimation animationLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF,-0.8f,Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0.1f,Animation.RELATIVE_TO_SELF,0.0f);
			animationLeft.setDuration(300);
			holder.left.startAnimation(animationLeft);
			if (getLeftPaneForPosition(position).unseen > 0) {
				AnimatorSet unseenPopAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.pop);
				unseenPopAnim.setTarget(holder.leftUnseen);
				// The delay matches the 300 ms slide, so the badge pops once the pane has arrived.
				unseenPopAnim.setStartDelay(300);
				unseenPopAnim.start();
			}
		}
		
		// Only the last row of an odd-sized list has no right object.
		if (getRightPaneForPosition(position) != null) {
			if (getRightPaneForPosition(position).showTitle) {
				holder.rightTitle.setText(getRightPaneForPosition(position).title);
				holder.rightSub.setText(getRightPaneForPosition(position).subtitle);
			} else {
				holder.rightTitle.setText("");
				holder.rightSub.setText("");
			}
			
			if (getRightPaneForPosition(position).unseen > 0) {
				holder.rightUnseen.setVisibility(View.VISIBLE);
				holder.rightUnseen.setText(String.valueOf(getRightPaneForPosition(position).unseen));
			} else {
				holder.rightUnseen.setVisibility(View.INVISIBLE);
			}
			
			fetcher.getImage(fetcher.new RemoteImage("http://www.media-site.example" + getRightPaneForPosition(position).imageUrl), holder.rightImage);
			
			holder.right.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					tcListener.onTileClicked(getRightPaneForPosition(position).id);
				}
				
			});
			if (position > lastPosition) {
				// Mirrors the left slide, starting 80% of the pane's width to the right.
				TranslateAnimation animationRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.8f,Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0.1f,Animation.RELATIVE_TO_SELF,0.0f);
				animationRight.setDuration(300);
				holder.right.startAnimation(animationRight);
				if (getRightPaneForPosition(position).unseen > 0) {
					AnimatorSet unseenPopAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.pop);
					unseenPopAnim.setTarget(holder.rightUnseen);
					unseenPopAnim.setStartDelay(300);
					unseenPopAnim.start();
				}
			}
		} else {
			// A recycled row may still show an earlier right tile, so its text, image, unseen count
			// and click listener are cleared.
			holder.rightTitle.setText("");
			holder.rightSub.setText("");
			holder.rightUnseen.setVisibility(View.INVISIBLE);
			holder.rightImage.setImageDrawable(null);
			holder.right.setOnClickListener(null);
		}
		
		// Set after both panes are bound, so the check above compares against the previous call's
		// position.
		lastPosition = position;
		
		return cView;
	}
	
	private TileClickListener tcListener = null;
	
	public interface TileClickListener {
		public void onTileClicked(int id);
	}
	
	static class TileHolder {
		View left, right;
		TextView leftTitle, leftSub, leftUnseen;
		TextView rightTitle, rightSub, rightUnseen;
		FetcherImageView leftImage, rightImage;
	}

}
