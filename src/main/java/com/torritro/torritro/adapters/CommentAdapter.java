package com.torritro.torritro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torritro.torritro.Charon;
import com.torritro.torritro.ImageFetcher;
import com.torritro.torritro.R;
import com.torritro.torritro.objects.CommentObject;
import com.torritro.torritro.views.FetcherImageView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rows of the Connect screen: each comment with its avatar, name, handle, text and date, followed
 * by its replies. Reply, retweet and favourite show only to a logged-in user, since the compose
 * sheet and the server's answers need one; retweet and favourite only on tweets. Links, #hashtags and @users in the text are tappable.
 */
public class CommentAdapter extends ArrayAdapter<CommentObject> {

	/**
	 * A link runs to the next blank; a # or @ tag must not follow a letter or digit, so an e-mail
	 * address is not taken for a user.
	 */
	private static final Pattern TAGS = Pattern.compile("(https?://\\S+)|(?<![\\p{L}\\p{N}_])([#@])([\\p{L}\\p{N}_]+)");

	/**
	 * Set by the owner from the server's reply; true while later pages exist.
	 */
	public boolean hasMore = false;

	private LayoutInflater inflater;
	private Charon charon;
	private ImageFetcher fetcher;
	private Typeface tGothic, tUtopia;
	private MultiClickListener mcListener = null;

	public CommentAdapter(Context context, List<CommentObject> objects, LayoutInflater inflater,
			Charon charon, ImageFetcher fetcher, Typeface tGothic, Typeface tUtopia) {
		super(context, 0, objects);
		this.inflater = inflater;
		this.charon = charon;
		this.fetcher = fetcher;
		this.tGothic = tGothic;
		this.tUtopia = tUtopia;
	}

	public void setMultiClickListener(MultiClickListener listener) {
		mcListener = listener;
	}

	@Override
	public View getView(int position, View cView, ViewGroup parent) {
		CommentHolder holder;

		if (cView == null) {
			cView = inflater.inflate(R.layout.item_comment, parent, false);
			holder = new CommentHolder();
			holder.avatar = (FetcherImageView) cView.findViewById(R.id.item_comment_avatar);
			holder.name = (TextView) cView.findViewById(R.id.item_comment_name);
			holder.screenName = (TextView) cView.findViewById(R.id.item_comment_screenname);
			holder.text = (TextView) cView.findViewById(R.id.item_comment_text);
			holder.date = (TextView) cView.findViewById(R.id.item_comment_date);
			holder.buttons = cView.findViewById(R.id.item_comment_buttons);
			holder.reply = (TextView) cView.findViewById(R.id.item_comment_button_reply);
			holder.retweet = (TextView) cView.findViewById(R.id.item_comment_button_retweet);
			holder.favourite = (TextView) cView.findViewById(R.id.item_comment_button_favourite);
			holder.replies = (LinearLayout) cView.findViewById(R.id.item_comment_replies);

			holder.name.setTypeface(tGothic);
			holder.screenName.setTypeface(tGothic);
			holder.date.setTypeface(tGothic);
			holder.reply.setTypeface(tGothic);
			holder.retweet.setTypeface(tGothic);
			holder.favourite.setTypeface(tGothic);
			holder.text.setTypeface(tUtopia);
			holder.text.setMovementMethod(LinkMovementMethod.getInstance());

			cView.setTag(holder);
		} else {
			holder = (CommentHolder) cView.getTag();
		}

		final CommentObject comment = getItem(position);
		bindComment(comment, holder.avatar, holder.name, holder.screenName, holder.text, holder.date);

		// Only a logged-in user has a compose sheet to reply with, and only a tweet (its tid is -1
		// otherwise) can be retweeted or favourited.
		holder.buttons.setVisibility(charon.isLogged() ? View.VISIBLE : View.GONE);
		holder.retweet.setVisibility(comment.tid != -1 ? View.VISIBLE : View.GONE);
		holder.favourite.setVisibility(comment.tid != -1 ? View.VISIBLE : View.GONE);
		holder.reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mcListener != null) mcListener.onReplyClicked(comment.id, comment.screen_name);
			}
		});
		holder.retweet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				charon.commentRetweet(comment.id);
				if (mcListener != null) mcListener.onRetweetClicked();
			}
		});
		holder.favourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				charon.commentFavourite(comment.id);
				if (mcListener != null) mcListener.onFavouriteClicked();
			}
		});

		// Reply rows are rebuilt on every bind, since a recycled row may hold another thread.
		holder.replies.removeAllViews();
		for (CommentObject reply : comment.replies) {
			View r = inflater.inflate(R.layout.item_comment_reply, holder.replies, false);
			TextView replyText = (TextView) r.findViewById(R.id.item_comment_reply_text);
			((TextView) r.findViewById(R.id.item_comment_reply_name)).setTypeface(tGothic);
			((TextView) r.findViewById(R.id.item_comment_reply_screenname)).setTypeface(tGothic);
			((TextView) r.findViewById(R.id.item_comment_reply_date)).setTypeface(tGothic);
			replyText.setTypeface(tUtopia);
			replyText.setMovementMethod(LinkMovementMethod.getInstance());
			bindComment(reply, (FetcherImageView) r.findViewById(R.id.item_comment_reply_avatar),
					(TextView) r.findViewById(R.id.item_comment_reply_name),
					(TextView) r.findViewById(R.id.item_comment_reply_screenname),
					replyText, (TextView) r.findViewById(R.id.item_comment_reply_date));
			holder.replies.addView(r);
		}
		holder.replies.setVisibility(comment.replies.isEmpty() ? View.GONE : View.VISIBLE);

		return cView;
	}

	private void bindComment(CommentObject comment, FetcherImageView avatar, TextView name,
			TextView screenName, TextView text, TextView date) {
		name.setText(comment.name);
		// An empty handle (the server's "false") leaves the field empty rather than a lone "@".
		screenName.setText(comment.screen_name.equals("") ? "" : "@" + comment.screen_name);
		text.setText(linkify(comment.comment));
		date.setText(comment.date);

		if (comment.avatar.equals("")) {
			avatar.setImageResource(R.drawable.common_avatar_placeholder);
		} else {
			fetcher.getImage(fetcher.new RemoteImage(comment.avatar), avatar);
		}
	}

	/**
	 * Links go to onLinkClicked whole; hashtags and users go without their # or @.
	 */
	private CharSequence linkify(String text) {
		SpannableString spannable = new SpannableString(text);
		Matcher m = TAGS.matcher(text);
		while (m.find()) {
			final String link = m.group(1);
			final String mark = m.group(2);
			final String word = m.group(3);
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (mcListener == null) return;
					if (link != null) mcListener.onLinkClicked(link);
					else if (mark.equals("#")) mcListener.onHashClicked(word);
					else mcListener.onUserClicked(word);
				}
			}, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	public interface MultiClickListener {
		public void onRetweetClicked();
		public void onReplyClicked(int commentId, String userHandle);
		public void onFavouriteClicked();
		public void onHashClicked(String content);
		public void onUserClicked(String content);
		public void onLinkClicked(String content);
	}

	static class CommentHolder {
		FetcherImageView avatar;
		TextView name, screenName, text, date;
		View buttons;
		TextView reply, retweet, favourite;
		LinearLayout replies;
	}
}
