/*
 * Shows a Twitter account's timeline in a pull-to-refresh list, fetching it through TwitterAPI and
 * keeping every downloaded status in one static list shared by all instances of the fragment.
 * onCreateView picks the account name from preferences, sets TwitterAPI's user and cache
 * directory, and wires up the refresh and scroll listeners. onPageSelected, a pull-down or
 * refresh(View) calls refreshTwitterFeed, while scrolling to the list's end calls
 * loadNextTwitterFeedPage. Both download callbacks merge new statuses without duplicates, sort
 * them newest first and rebuild the adapter. The adapter draws tweets on even rows with blank
 * spacer rows between them.
 */
package com.lorrolor.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import twitter4j.Status;

public class TwitterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Page number passed to TwitterAPI.downloadUserTweets when loading more; it is set to 1 in
	 * onCreateView, raised before each next-page request and lowered again when that request fails
	 * or the device is offline, so a retry asks for the same page.
	 */
	private int currentPage;
	/**
	 * Static, so the merged timeline outlives the fragment's view and is shared by every instance;
	 * onCreateView reattaches an adapter at once when this is already filled.
	 */
	private static List<Status> twitterStatuses;
	private ListView twitterListView;
	private SwipeRefreshLayout pullToRefreshLayout;
	/**
	 * Besides showing progress, its VISIBLE state marks a download in flight, which
	 * loadNextTwitterFeedPage checks to avoid starting a second request.
	 */
	private ProgressBar progressSpinner;
	private Tracker myTracker;
	/**
	 * Filled lazily by the first adapter built and then reused by all later adapters of this
	 * fragment.
	 */
	private LayoutInflater inflater;

	/**
	 * Renders the static status list as alternating tweet and spacer rows; a new instance is set
	 * on the list after every download, so it keeps no copy of its own.
	 */
	public class TwitterTimelineRowAdapter extends BaseAdapter {
		private Activity activity;

		public TwitterTimelineRowAdapter(Activity activity) {
			this.activity = activity;
			if (inflater == null) {
				inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}

		@Override
		public int getCount() {
			// With n statuses there are 2n-1 rows, e.g. 3 statuses give rows 0, 2 and 4 for tweets
			// and rows 1 and 3 as spacers; a null or empty list gives one row, which getView draws
			// as the empty-listing row.
			return (twitterStatuses != null && !twitterStatuses.isEmpty()) ? (2 * twitterStatuses.size()) - 1 : 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Odd positions are spacer rows; convertView is never reused, so each row is inflated
			// fresh.
			if (position % 2 == 1) {
				return inflater.inflate(R.layout.twitter_timeline_blank_row, parent, false);
			}

			View view = inflater.inflate(R.layout.twitter_timeline_row, parent, false);

			if (twitterStatuses == null || twitterStatuses.isEmpty() || view == null) {
				return inflater.inflate(R.layout.twitter_timeline_no_listing_row, parent, false);
			}

			// Maps an even row back to its status, e.g. row 4 shows status 2.
			int newPosition = position / 2;

			Status twitterStatus = twitterStatuses.get(newPosition);

			LinkEnabledTextView tweetTextView = (LinkEnabledTextView) view.findViewById(R.id.tweetTextView);

			// Builds the target of each tapped link from its first character: "#tag" opens the
			// hashtag page without the '#', "@name" opens that profile without the '@', and
			// anything else is treated as a web address; every case asks for confirmation before
			// leaving the app.
			LinkEnabledTextView.TextLinkClickListener textLinkClickListener = new LinkEnabledTextView.TextLinkClickListener() {

				@Override
				public void onTextLinkClick(View textView, final String clickedString) {
					String title = "";
					String message = "";
					final String urlString;
					if (clickedString.charAt(0) == '#') {
						title = "Notice";
						message = getString(R.string.app_exit_hashtag, clickedString);
						urlString = "https://www.twitter.com/hashtag/" + clickedString.substring(1);
					} else if (clickedString.charAt(0) == '@') {
						title = "Notice";
						message = getString(R.string.app_exit_profile, clickedString);
						urlString = "https://www.twitter.com/" + clickedString.substring(1);
					} else {
						title = "Notice";
						// Removes every occurrence of the fixed sequence shown from the tapped
						// text before it is used as the address and shown in the message.
						urlString = clickedString.replace("\u00e2\u20ac\ufffd", "");
						message = getString(R.string.app_exit_http) + "\n" + urlString;
					}
					final AlertDialog.Builder dialogBuilder;
					// From API 21 on the dialog uses the platform's light Material alert theme;
					// older versions fall back to the default theme.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						dialogBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
					} else {
						dialogBuilder = new AlertDialog.Builder(activity);
					}
					dialogBuilder.setTitle(title).setMessage(message).setPositiveButton("Open", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
							startActivity(intent);
						}
					}).setNegativeButton("Cancel", null).show();
				}
			};
			tweetTextView.setOnTextLinkClickListener(textLinkClickListener);
			tweetTextView.gatherLinksForText(twitterStatus.getText() + " ");
			tweetTextView.setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.twitter_link));

			// Installs LinkMovementMethod only when another method is in place and links are
			// clickable, so taps reach the link spans instead of being ignored.
			MovementMethod m = tweetTextView.getMovementMethod();
			if ((m == null) || !(m instanceof LinkMovementMethod)) {
				if (tweetTextView.getLinksClickable()) {
					tweetTextView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}

			ImageView userIconView = (ImageView) view.findViewById(R.id.userIconView);
			String imageURL = twitterStatus.getUser().getProfileImageURL();
			// If TwitterAPI.getImage returns a bitmap for the profile image URL it is shown right
			// away; otherwise a DownloadImageTask loads it into the view in the background.
			Bitmap bitmapIcon = TwitterAPI.getImage(imageURL);
			if (bitmapIcon != null) {
				userIconView.setImageBitmap(bitmapIcon);
			} else {
				new DownloadImageTask(userIconView).execute(imageURL);
			}

			TextView tweetDateView = (TextView) view.findViewById(R.id.tweetDateView);

			// Relative time with minute resolution, switching to an absolute date after a week;
			// flags are 0.
			String tweetDate = "" + DateUtils.getRelativeDateTimeString(getActivity(), twitterStatus.getCreatedAt().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);

			// Upper-cases only the first character so the label reads as a sentence start.
			tweetDate = tweetDate.substring(0, 1).toUpperCase(Locale.US) + tweetDate.substring(1);

			tweetDateView.setText(tweetDate);

			ImageButton optionsButton = (ImageButton) view.findViewById(R.id.optionsButton);
			optionsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder builder;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
					} else {
						builder = new AlertDialog.Builder(activity);
					}
					builder.setTitle("Select an Option");
					// The item order here fixes the indices in the switch below: 0 shares on
					// Twitter, 1 shares on Facebook, 2 opens the status page.
					builder.setItems(new String[] { getString(R.string.share_on_twitter), getString(R.string.share_on_facebook), getString(R.string.show_on_twitter) }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								TwitterAPI.shareTwitterStatus(getActivity(), twitterStatus);
								break;
							case 1:
								TwitterAPI.shareOnFacebook(getActivity(), twitterStatus);
								break;
							case 2:
								TwitterAPI.openTwitterStatusPage(getActivity(), twitterStatus);
								break;
							}
						}
					});
					AlertDialog alert = builder.create();
					// Selects the first item in the choice list before the dialog appears.
					alert.getListView().setSelection(0);
					alert.show();
				}
			});

			return view;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.twitter, container, false);

		if (view == null) {
			return null;
		}

		progressSpinner = (ProgressBar) view.findViewById(R.id.listProgressBar);
		pullToRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		twitterListView = (ListView) view.findViewById(R.id.twitterListView);

		// Without an attached activity the view is returned with no preferences read and no
		// listeners set.
		if (getActivity() == null) {
			return view;
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The account comes from the OWNER_TWITTER preference, falling back to the string resource
		// when the key is missing or holds an empty string; TwitterAPI reads these static fields
		// on later downloads, so they must be set before any refresh.
		TwitterAPI.twitterUser = preferences.getString("OWNER_TWITTER", getActivity().getResources().getString(R.string.twitter));
		TwitterAPI.saveFileDir = getActivity().getFilesDir().getAbsolutePath() + File.separator + "t_cache";

		if (TwitterAPI.twitterUser.equalsIgnoreCase("")) {
			TwitterAPI.twitterUser = getActivity().getResources().getString(R.string.twitter);
		}
		Log.i(getClass().getSimpleName(), "Twitter: " + TwitterAPI.twitterUser);

		// set current page of feed
		currentPage = 1;

		// pull-to-refresh
		pullToRefreshLayout.setOnRefreshListener(this);

		if (twitterStatuses != null) {
			twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
		}

		// auto-load the next page when the end of the list is reached
		twitterListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (twitterListView.getAdapter() == null || twitterStatuses == null) {
					return;
				}
				final View child = twitterListView.getChildAt(twitterListView.getChildCount() - 1);
				// Loads more only when the adapter's last row is the last visible one and its
				// bottom edge lies within the list, i.e. the end of the list is fully on screen.
				if (twitterListView.getLastVisiblePosition() == twitterListView.getAdapter().getCount() - 1 && child != null && child.getBottom() <= twitterListView.getHeight()) {
					loadNextTwitterFeedPage();
				}
			}
		});

		myTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();

		return view;
	}

	@Override
	public void onRefresh() {
		refreshTwitterFeed();
	}

	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		TwitterAPI.twitterUser = preferences.getString("OWNER_TWITTER", getActivity().getResources().getString(R.string.twitter));
		if (TwitterAPI.twitterUser.equalsIgnoreCase("")) {
			TwitterAPI.twitterUser = getActivity().getResources().getString(R.string.twitter);
		}
		String title = "@" + TwitterAPI.twitterUser;

		((BVActivity) getActivity()).getSupportActionBar().setTitle(title);

		refreshTwitterFeed();

		myTracker.setScreenName(getActivity().getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());

		myTracker.send(
				new HitBuilders.EventBuilder().setCategory(getActivity().getResources().getString(R.string.app_name)).setAction("Twitter").setLabel(TwitterAPI.twitterUser).build());
	}

	/**
	 * The View argument is not used; it just starts a refresh.
	 */
	public void refresh(View v) {
		refreshTwitterFeed();
	}

	/**
	 * Offline, it shows an error dialog and resets the adapter; online, it shows the spinner and
	 * requests the timeline with no page argument, merging the result into the static list.
	 */
	public void refreshTwitterFeed() {
		if (Connectivity.isNetworkOnline(getActivity())) {
			progressSpinner.setVisibility(TextView.VISIBLE);

			TwitterAPI.downloadUserTweets(new TwitterAPI.TwitterAPIListener() {
				@Override
				public void twitterTimelineDownloadFinished(List<Status> statuses) {
					// Merging relies on Status equality through contains, so statuses already held
					// are skipped and the list only grows.
					if (twitterStatuses != null) {
						for (Status status : statuses) {
							if (!twitterStatuses.contains(status)) {
								twitterStatuses.add(status);
							}
						}
					} else {
						twitterStatuses = statuses;
					}

					Collections.sort(twitterStatuses, new Comparator<Status>() {
						public int compare(Status s1, Status s2) {
							// Negating the date comparison sorts newest first.
							return -s1.getCreatedAt().compareTo(s2.getCreatedAt());
						}
					});

					progressSpinner.setVisibility(TextView.INVISIBLE);
					if (getView() != null) {
						// Stops the pull-to-refresh indicator, looking the layout up again through
						// getView so nothing happens once the view is gone.
						SwipeRefreshLayout pullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
						pullToRefreshLayout.setRefreshing(false);
					}

					if (getActivity() == null) {
						return;
					}

					twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
				}

				@Override
				public void twitterTimelineDownloadFailed() {
					progressSpinner.setVisibility(TextView.INVISIBLE);
					if (getView() != null) {
						SwipeRefreshLayout pullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
						pullToRefreshLayout.setRefreshing(false);
					}
					if (getActivity() == null) {
						return;
					}

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
							} else {
								builder = new AlertDialog.Builder(getActivity());
							}
							builder.setTitle(getString(R.string.timeline_error_title)).setMessage(getString(R.string.timeline_error_message)).setPositiveButton("OK", null).show();
						}
					});

					// A fresh adapter is set even on failure, so a list that is still empty shows
					// the empty-listing row.
					twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
				}
			});
		} else {
			if (getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
					} else {
						builder = new AlertDialog.Builder(getActivity());
					}
					builder.setTitle(getString(R.string.timeline_error_title)).setMessage(getString(R.string.timeline_error_message)).setPositiveButton("OK", null).show();
				}
			});
			twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
		}
	}

	public void loadNextTwitterFeedPage() {
		// Returns early when no first page exists yet or a download is already running, so
		// repeated scroll callbacks at the list's end start at most one request.
		if (twitterStatuses == null || progressSpinner.getVisibility() == TextView.VISIBLE) {
			return;
		}
		currentPage++;
		if (Connectivity.isNetworkOnline(getActivity())) {
			progressSpinner.setVisibility(TextView.VISIBLE);

			TwitterAPI.downloadUserTweets(new TwitterAPI.TwitterAPIListener() {

				@Override
				public void twitterTimelineDownloadFinished(List<Status> statuses) {
					if (twitterStatuses != null) {
						for (Status status : statuses) {
							if (!twitterStatuses.contains(status)) {
								twitterStatuses.add(status);
							}
						}
					} else {
						twitterStatuses = statuses;
					}

					Collections.sort(twitterStatuses, new Comparator<Status>() {
						public int compare(Status s1, Status s2) {
							return -s1.getCreatedAt().compareTo(s2.getCreatedAt());
						}
					});

					progressSpinner.setVisibility(TextView.INVISIBLE);
					if (getView() != null) {
						SwipeRefreshLayout pullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
						pullToRefreshLayout.setRefreshing(false);
					}

					if (getActivity() == null) {
						return;
					}

					// Saving and restoring the list state around setAdapter keeps the scroll
					// position while the longer list is shown.
					Parcelable state = twitterListView.onSaveInstanceState();
					twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
					twitterListView.onRestoreInstanceState(state);
				}

				@Override
				public void twitterTimelineDownloadFailed() {
					// Undoes the page increment so the next scroll retries the same page.
					currentPage--;
					progressSpinner.setVisibility(TextView.INVISIBLE);
					if (getView() != null) {
						SwipeRefreshLayout pullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
						pullToRefreshLayout.setRefreshing(false);
					}
					if (getActivity() == null) {
						return;
					}

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
							} else {
								builder = new AlertDialog.Builder(getActivity());
							}
							builder.setTitle(getString(R.string.timeline_error_title)).setMessage(getString(R.string.timeline_error_message)).setPositiveButton("OK", null).show();
						}
					});
				}
			}, currentPage);
		} else {
			// Offline, the page is rolled back before the error dialog, as in the failure
			// callback.
			currentPage--;
			if (getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
					} else {
						builder = new AlertDialog.Builder(getActivity());
					}
					builder.setTitle(getString(R.string.timeline_error_title)).setMessage(getString(R.string.timeline_error_message)).setPositiveButton("OK", null).show();
				}
			});
		}
	}

	/**
	 * Smoothly scrolls the list back to its first row.
	 */
	public void scrollToTop() {
		twitterListView.smoothScrollToPosition(0);
	}
}
