/*
 * Turns plain text into clickable spans: gatherLinksForText runs the hashtag, mention and web URL
 * patterns over the text, wraps each match in a ClickableSpan that passes the matched string to
 * the listener, and then sets the result as the text.
 */
package com.lorrolor.twitter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* A TextView whose #hashtags, @mentions and web links are clickable and reported to its TextLinkClickListener. */
public class LinkEnabledTextView extends AppCompatTextView {
	public interface TextLinkClickListener {
		void onTextLinkClick(View textView, String clickedString);
	}

	private static final Pattern[] LINK_PATTERNS = { Pattern.compile("#\\w+"), Pattern.compile("@\\w+"), Patterns.WEB_URL };

	private TextLinkClickListener textLinkClickListener;

	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		textLinkClickListener = listener;
	}

	public void gatherLinksForText(String text) {
		SpannableString spannable = new SpannableString(text);
		for (Pattern pattern : LINK_PATTERNS) {
			Matcher matcher = pattern.matcher(text);
			while (matcher.find()) {
				// A match that overlaps a span from an earlier pattern is skipped, so pattern
				// order decides: a URL that contains an already spanned hashtag stays unlinked as
				// a whole.
				if (spannable.getSpans(matcher.start(), matcher.end(), ClickableSpan.class).length > 0) {
					continue;
				}
				final String link = matcher.group();
				spannable.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// The listener is read at click time, so it can be set after the text;
						// while it is null, clicks do nothing.
						if (textLinkClickListener != null) {
							textLinkClickListener.onTextLinkClick(widget, link);
						}
					}
				}, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		setText(spannable);
	}
}
