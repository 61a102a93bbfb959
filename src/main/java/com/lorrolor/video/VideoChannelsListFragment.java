/*
 * Shows a list of video channels read from an XML feed, with a header image above it, and opens a
 * channel's video list when a row is tapped. On creation it shows the stored header image and the
 * cached feed from internal storage. The first onPageSelected call, and each swipe-to-refresh,
 * then downloads the feed with DownloadRSSTask and checks for a newer header with
 * RefreshHeaderTask. parseXML turns the feed XML into one string map per item, and setFeedItems
 * copies those maps into parallel arrays that back both the row adapter and onItemClick. The
 * background tasks hand their results back on the main thread, either through onPostExecute or
 * through a Handler posting to the main Looper.
 */
package com.lorrolor.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The fragment is its own row-click listener and swipe-refresh listener, so onItemClick and
 * onRefresh are registered in onCreateView and setFeedItems.
 */
public class VideoChannelsListFragment extends Fragment implements
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Starts true for each instance so that onPageSelected triggers refresh only on its first
	 * call.
	 */
	private boolean bFirstLoad = true;
	/**
	 * Internal-storage file that DownloadRSSTask overwrites with each downloaded response and
	 * LoadCachedFilesTask reads when the view is created.
	 */
	private static final String cacheFilename = "videochannelslist.xml";
	/**
	 * Used as both the connect and the read timeout in the feed and header downloads; 20 seconds
	 * becomes 20000 ms through TimeUnit.
	 */
	private static final int timeoutSeconds = 20;

	private ProgressBar loadingBar;
	private ImageView logoImageView;
	private ListView itemsListView;

	/**
	 * Feed URL built in onCreateView from a string resource template; every DownloadRSSTask
	 * requests it.
	 */
	private String mURL_XML = null;

	/**
	 * Created by the first YoutubeListingRowAdapter and shared by every later one.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Parallel arrays: index i of each holds row i from the last non-null setFeedItems call, and
	 * all of them stay null until that call.
	 */
	private String[] aID = null;
	private String[] aName = null;
	private String[] aYoutube = null;
	private String[] aPic = null;
	/**
	 * Per-row flag, reset to true on each load and cleared by onItemClick once the row has been
	 * opened.
	 */
	private boolean[] aFirstLoad = null;
	private String[] aPlaylistID = null;

	private Tracker myTracker;

	public VideoChannelsListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootview = inflater.inflate(R.layout.video_channels_list, container,
				false);

		super.onCreate(savedInstanceState);

		FeedAccount.getInstance().setUserID(
				getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(
				getResources().getString(R.string.username));
		// The placeholders USERID and USERNAME in the template are replaced with the matching
		// resources, so "id=USERID" with userid 7 becomes "id=7".
		mURL_XML = new String(getResources().getString(
				R.string.url_getVideoChannels));
		mURL_XML = mURL_XML.replace("USERID", getResources().getString(
				R.string.userid));
		mURL_XML = mURL_XML.replace("USERNAME", getResources().getString(
				R.string.username));

		Log.v(this.getClass().getSimpleName(), "Video Channels RSS URL:"
				+ mURL_XML);

		loadingBar = (ProgressBar) rootview.findViewById(R.id.listProgressBar);

		itemsListView = (ListView) rootview.findViewById(R.id.listView);

		logoImageView = (ImageView) rootview.findViewById(R.id.logoImageView);
		// Default header drawable, replaced below when a previously downloaded header file exists.
		logoImageView.setImageResource(R.drawable.videos_header);

		SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) rootview
				.findViewById(R.id.ptr_layout);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		// videos_header.jpg is written by RefreshHeaderTask's image callback. An open error or an
		// OutOfMemoryError is only logged, and if the data cannot be decoded, decodeStream returns
		// null and the view is cleared.
		if (getActivity().getFileStreamPath("videos_header.jpg").exists()) {

			FileInputStream fis = null;

			try {

				fis = getActivity().openFileInput("videos_header.jpg");
				Bitmap bmp = BitmapFactory.decodeStream(fis);
				if (logoImageView != null) {
					logoImageView.setImageBitmap(bmp);
				}

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closed in finally so the stream is released whether decoding succeeded or threw.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getActivity()
				.getApplication();
		myTracker = application.getDefaultTracker();
		myTracker.send(new HitBuilders.EventBuilder()
				.setCategory(
						getActivity().getResources().getString(R.string.app_name))
				.setAction("Video Categories").setLabel(null).build());

		// Initiate RSS Task to load locally cached files (if any)
		LoadCachedFilesTask loadRSS = new LoadCachedFilesTask(this);
		// Runs before any download so cached channels appear straight away; network loading waits
		// for onPageSelected or a swipe.
		loadRSS.execute();

		return rootview;
	}

	/**
	 * Reads the cached feed and parses it off the UI thread. A missing cache file, an I/O error or
	 * a parse failure is caught and logged, so nothing is posted and the list keeps its current
	 * state; a missing cache therefore never shows the network-error dialog.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {

		public LoadCachedFilesTask(VideoChannelsListFragment fragment) {
		}

		@Override
		protected String doInBackground(String... rssFeed) {
			try {
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(getActivity().openFileInput(
								cacheFilename)));
				StringBuffer buffer = new StringBuffer();
				String line = "";

				while ((line = bufferedReader.readLine()) != null) {
					buffer.append(line + "\n");
				}

				bufferedReader.close();

				final List<Map<String, String>> finalItems = parseXML(buffer
						.toString());
				// A null result is turned into an exception so it takes the same catch path and
				// nothing is posted.
				if (finalItems == null) {
					throw new Exception();
				}

				// Create a new Handler for the Looper in the main Thread
				Handler handler = new Handler(Looper.getMainLooper());

				// Use the handler. All code within this block will run in the
				// main thread.
				handler.post(new Runnable() {
					public void run() {
						// setFeedItems touches views, so it runs through this Runnable on the main
						// thread; doInBackground returns null, so onPostExecute carries no result.
						setFeedItems(finalItems);
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Sets the action bar title, starts the network refresh once per instance, and records a
	 * screen view on every call. The cast requires the host activity to be an AppCompatActivity
	 * with a support action bar.
	 */
	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(),
				"onPageSelected: " + this.getClass().getCanonicalName());

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				getResources().getString(R.string.tabVideos));

		// The flag is cleared after refresh(), so later calls only update the title and analytics.
		if (bFirstLoad) {
			refresh();
			bFirstLoad = false;
		}

		// Set screen name.
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	// Parses the feed into a list of maps, one per <item>; text is keyed by
	// the tag name and attributes by "tag:attribute"
	private List<Map<String, String>> parseXML(String xmlString)
			throws XmlPullParserException, IOException {

		// items is created on START_DOCUMENT, which getEventType reports first, so a well-formed
		// document with no items yields an empty list; malformed XML throws instead of returning
		// null.
		List<Map<String, String>> items = null;
		// item is non-null only between an item start tag and its end tag, so text and attributes
		// outside any item are dropped.
		Map<String, String> item = null;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(xmlString));

		int eventType = parser.getEventType();

		// tempStr holds the name of the previous event, copied from tagName after parser.next();
		// text events have no name, so after a text event it is null.
		String tagName = "";
		String tempStr = "";
		while (eventType != XmlPullParser.END_DOCUMENT) {

			tagName = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				items = new ArrayList<Map<String, String>>();
				break;
			case XmlPullParser.START_TAG:
				if (item != null) {
					int attCount = parser.getAttributeCount();
					for (int i = 0; i < attCount; i++) {
						String attName = parser.getAttributeName(i);
						String attValue = parser.getAttributeValue(null, attName);
						// The key prefix is tempStr, the previous event's name, not the current
						// tag's. For "<item><pic src='a'/>" the previous event is the item tag,
						// giving "item:src"; if whitespace text sits between the two tags, the
						// prefix is that text event's null name, giving "null:src".
						item.put(tempStr + ":" + attName, attValue);
					}
				}
				// A nested item start tag inside an open item does not start a new map; its
				// attributes go into the current one.
				if (tagName.equalsIgnoreCase("item") && item == null) {
					item = new HashMap<String, String>();
				}
				break;
			case XmlPullParser.TEXT:
				// Text right after a start tag is stored under that tag's name, so
				// "<name>News</name>" puts "name" to "News". A later value for the same key
				// overwrites an earlier one.
				if (tempStr != null && item != null && !parser.isWhitespace()) {
					item.put(tempStr, parser.getText());
				}
				break;
			case XmlPullParser.END_TAG:
				// A closing item tag appends the map and clears item, so the next item start tag
				// gets a fresh map.
				if (tagName.equalsIgnoreCase("item") && item != null) {
					if (items != null) {
						items.add(item);
					}
					item = null;

				}
				break;
			default:
				break;
			}
			eventType = parser.next();
			// Assigned after next() so that the following event sees this event's name.
			tempStr = tagName;
		}
		return items;
	}

	// An AsyncTask is needed to execute HTTP request in a separate (non-UI)
	// thread
	public class DownloadRSSTask extends
			AsyncTask<String, Void, List<Map<String, String>>> {

		/**
		 * Kept so that onPostExecute can deliver the result to this fragment.
		 */
		private VideoChannelsListFragment fragment;

		public DownloadRSSTask(VideoChannelsListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected List<Map<String, String>> doInBackground(String... urls) {

			String responseString = "";
			List<Map<String, String>> finalItems = null;
			InputStream stream = null;
			// Only the first URL is used; refresh and onRefresh pass mURL_XML.
			String url = urls[0];
			FileOutputStream outputStream = null;

			try {

				URL urlToRequest = new URL(url);
				URLConnection connection;
				connection = urlToRequest.openConnection();

				connection.setConnectTimeout((int) TimeUnit.SECONDS
						.toMillis(timeoutSeconds));
				connection.setReadTimeout((int) TimeUnit.SECONDS
						.toMillis(timeoutSeconds));

				stream = connection.getInputStream();

				// Read the response line by line until readLine() returns
				// null and append each line to the response string.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream));
				String line = "";
				while ((line = reader.readLine()) != null) {
					// Lines are joined with no separator, so line breaks in the response are
					// dropped before it is cached and parsed.
					responseString += line;
				}

				reader.close();

				// Initiate local cache file creation with InputStream data
				outputStream = getActivity().openFileOutput(cacheFilename,
						Context.MODE_PRIVATE);
				outputStream.write(responseString.getBytes());
				outputStream.close();

				// Any exception, whether from the network or from parsing, leaves finalItems null,
				// which setFeedItems treats as a failed download.
				finalItems = parseXML(responseString);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing both streams here as well means a failure midway does not leave them
				// open; errors on close are ignored.
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
				}

				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
				}
			}

			return finalItems;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> item) {
			// Runs on the main thread; a null list triggers the network-error dialog in
			// setFeedItems.
			this.fragment.setFeedItems(item);
		}

	}

	/**
	 * Shows the header spinner and the swipe indicator, disables the list, and starts the feed and
	 * header tasks.
	 */
	public void refresh() {

		// getView() is null before the view exists or after it is destroyed; the resulting
		// NullPointerException is caught so the downloads below still start.
		try {
			View parent = (View) getView().findViewById(R.id.logoImageView)
					.getParent();
			if (parent != null) {
				ProgressBar progBar = (ProgressBar) parent
						.findViewById(R.id.progressBar);

				if (progBar != null) {
					progBar.setVisibility(View.VISIBLE);
				}
			}

			if (getView() != null) {
				SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) getView()
						.findViewById(R.id.ptr_layout);
				mSwipeRefreshLayout.setRefreshing(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		loadingBar.setVisibility(View.VISIBLE);
		if (itemsListView != null) {
			// The list stays disabled until setFeedItems re-enables it, in either its success or
			// its failure branch.
			itemsListView.setEnabled(false);
		}
		DownloadRSSTask rssTask = new DownloadRSSTask(this);
		rssTask.execute(new String[] { mURL_XML });

		// Called with an empty date before RefreshHeaderTask starts; that task takes its
		// stored-value branch only when the header date is non-empty.
		FeedAccount.setHeaderDate("");
		RefreshHeaderTask refreshHeaderTask = new RefreshHeaderTask(this);
		refreshHeaderTask.execute();
	}

	/**
	 * Swipe callback: the SwipeRefreshLayout already shows its own indicator, so this only shows
	 * the loading bar and the header spinner before starting the same two tasks as refresh.
	 */
	public void onRefresh() {

		loadingBar.setVisibility(View.VISIBLE);
		if (itemsListView != null) {
			itemsListView.setEnabled(false);
		}
		DownloadRSSTask rssTask = new DownloadRSSTask(this);
		rssTask.execute(new String[] { mURL_XML });

		FeedAccount.setHeaderDate("");

		View parent = (View) getView().findViewById(R.id.logoImageView)
				.getParent();
		if (parent != null) {
			ProgressBar progBar = (ProgressBar) parent
					.findViewById(R.id.progressBar);

			if (progBar != null) {
				progBar.setVisibility(View.VISIBLE);
			}
		}

		RefreshHeaderTask refreshHeaderTask = new RefreshHeaderTask(this);
		refreshHeaderTask.execute();
	}

	/**
	 * Works out in the background whether a newer header image exists and returns its URL. It
	 * returns null when the current header is kept or any step fails, and onPostExecute then
	 * either downloads and stores the image or just hides the spinner.
	 */
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {

		public RefreshHeaderTask(VideoChannelsListFragment fragment) {
		}

		@Override
		protected String doInBackground(String... strings) {

			Log.v(this.getClass().getSimpleName(),
					"Videos sHeaderDate: " + FeedAccount.getHeaderDate());
			Log.v(this.getClass().getSimpleName(),
					"Videos sHeaderURL: " + FeedAccount.getHeaderURL());

			// This branch is taken only when both a stored header date and a stored header URL are
			// non-empty.
			if (!FeedAccount.getHeaderDate().equalsIgnoreCase("")
					&& !FeedAccount.getHeaderURL().equalsIgnoreCase("")) {

				Log.v(this.getClass().getSimpleName(),
						"Use Stored Values to check header");

				// See if the stored header date/url is still good
				try {
					if (FeedAccount.getInstance().shouldUpdateHeader(
							getActivity(), FeedAccount.getHeaderDate())) {

						Log.v(this.getClass().getSimpleName(),
								"More recent header available.  Update It.");

						// The stored URL is returned when shouldUpdateHeader reports the stored
						// date as newer; a ParseException falls through to the null return.
						return FeedAccount.getHeaderURL();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// return null if the stored header is still good
				Log.v(this.getClass().getSimpleName(),
						"Checked Header Date.  No need to update");

				return null;
			} else {

				// Get the latest header URL from the website
				String refreshCheckURL = FeedAccount.getInstance()
						.refreshHeaderURL();

				Log.v(this.getClass().getSimpleName(), "refreshCheckURL: "
						+ refreshCheckURL);

				// A null check URL ends the task without a download, and onPostExecute only hides
				// the spinner.
				if (refreshCheckURL == null) {
					return null;
				}

				String responseString = "";
				String headerURL = null;
				InputStream stream = null;

				try {

					URL urlToRequest = new URL(refreshCheckURL);
					URLConnection connection;
					connection = urlToRequest.openConnection();

					connection.setConnectTimeout((int) TimeUnit.SECONDS
							.toMillis(timeoutSeconds));
					connection.setReadTimeout((int) TimeUnit.SECONDS
							.toMillis(timeoutSeconds));

					stream = connection.getInputStream();

					// Read the response line by line until readLine()
					// returns null and append each line to the response
					// string.

					String line = "";
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(stream));

					while ((line = reader.readLine()) != null) {
						responseString += line;
					}

					reader.close();

					// A network or parse exception is logged and headerURL stays null.
					headerURL = parseHeaderURL(responseString);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (stream != null) {
							stream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return headerURL;
			}
		}

		/**
		 * Returns the text of the first videosheader element, or null when shouldUpdateHeader
		 * judges its LASTUPDATE attribute not newer, or when no such element has text. For
		 * <videosheader LASTUPDATE="d">u</videosheader> the result is u if
		 * shouldUpdateHeader(activity, d) is true, and null otherwise. Exceptions from the parser
		 * or from shouldUpdateHeader propagate to doInBackground.
		 */
		private String parseHeaderURL(String xmlString) throws Exception {

			Log.v(this.getClass().getSimpleName(), "parseHeaderURL");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xmlString));

			String tagName = "";

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				// Keep the last tag name for text events, which have none
				if (parser.getName() != null) {
					tagName = parser.getName();
				}

				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Tag and attribute names are compared ignoring case, so "VideosHeader" and
					// "lastupdate" also match.
					if (tagName.equalsIgnoreCase("videosheader")) {

						int attCount = parser.getAttributeCount();
						for (int i = 0; i < attCount; i++) {
							String attName = parser.getAttributeName(i);

							if (attName.equalsIgnoreCase("LASTUPDATE")) {
								String attValue = parser.getAttributeValue(
										null, attName);

								// See if the header date/url is still good
								if (!FeedAccount.getInstance()
										.shouldUpdateHeader(getActivity(),
												attValue)) {
									Log.v(this.getClass().getSimpleName(),
											"Checked Header Date.  No need to update");
									// Returning here ends parsing early, so the element's text is
									// never read.
									return null;
								}
							}
						}
					}
					break;
				case XmlPullParser.TEXT:
					if (tagName.equalsIgnoreCase("videosheader")
							&& !parser.isWhitespace()) {
						Log.v(this.getClass().getSimpleName(),
								"More recent header available.  Update It.");
						return parser.getText();
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}

			Log.v(this.getClass().getSimpleName(),
					"Reached End of Document so Return");
			return null;
		}

		/**
		 * Runs on the main thread. A detached fragment returns at once, a null URL only hides the
		 * header spinner, and a URL starts a download of the image into the logo view.
		 */
		protected void onPostExecute(String url) {

			if (getView() == null) {
				return;
			}

			if (url == null) {

				View parent = (View) getView()
						.findViewById(R.id.logoImageView).getParent();
				if (parent != null) {
					ProgressBar progBar = (ProgressBar) parent
							.findViewById(R.id.progressBar);

					if (progBar != null) {
						progBar.setVisibility(View.INVISIBLE);
					}
				}

				return;
			} else {
				DownloadImageTask imgTask = new DownloadImageTask(
						(ImageView) getView()
								.findViewById(R.id.logoImageView),
						new DownloadImageTask.DownloadImageDelegate() {
							// Called when the image download finishes; bmp is null on failure, in
							// which case only the spinner is hidden and the stored file is kept.
							public void imageDownloadFinished(
									ImageView imageView, final Bitmap bmp) {
								if (getView() == null) {
									return;
								}

								View parent = (View) getView()
										.findViewById(R.id.logoImageView)
										.getParent();

								if (bmp == null) {

									if (parent != null) {
										ProgressBar progBar = (ProgressBar) parent
												.findViewById(R.id.progressBar);

										if (progBar != null) {
											progBar.setVisibility(View.INVISIBLE);
										}
									}

									return;
								}

								FileOutputStream outputStream = null;

								File f = getActivity().getFileStreamPath(
										"videos_header.jpg");
								// The old file is deleted first, so if opening the output fails no
								// stale header remains, and onCreateView shows the default
								// drawable on the next creation.
								if (f.exists()) {
									f.delete();
								}

								try {
									outputStream = getActivity()
											.openFileOutput(
													"videos_header.jpg",
													Context.MODE_PRIVATE);
									// Saved as JPEG at quality 100; onCreateView reads this file
									// on the next creation.
									bmp.compress(Bitmap.CompressFormat.JPEG,
											100, outputStream);
									outputStream.flush();

								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									if (outputStream != null) {
										try {
											outputStream.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}

								// The spinner is hidden whether or not saving succeeded.
								if (parent != null) {
									ProgressBar progBar = (ProgressBar) parent
											.findViewById(R.id.progressBar);

									if (progBar != null) {
										progBar.setVisibility(View.INVISIBLE);
									}
								}
							}
						});
				imgTask.execute(new String[] { url });

				return;
			}
		}

	}

	/**
	 * Receives parsed feeds on the main thread from LoadCachedFilesTask and DownloadRSSTask. A
	 * null list means the download failed: it shows an error dialog, restores the controls and
	 * installs a placeholder adapter. Otherwise it rebuilds the parallel row arrays and a new
	 * adapter.
	 */
	public void setFeedItems(List<Map<String, String>> items) {

		// Check for fail download or aborted task
		if (items == null) {

			// A detached fragment has no activity to show the dialog on, so nothing is done.
			if (getView() == null) {
				return;
			}

			new AlertDialog.Builder(getActivity())
					.setTitle("Network Error")
					.setMessage(
							"Failed to connect to network. Please try again later.")
					.setPositiveButton("OK", null).show();

			loadingBar.setVisibility(View.INVISIBLE);
			if (itemsListView != null) {
				itemsListView.setEnabled(true);
			}

			if (getView() != null) {
				SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) getView()
						.findViewById(R.id.ptr_layout);
				mSwipeRefreshLayout.setRefreshing(false);
			}

			// Null arrays make the adapter report one row, drawn with the no-videos layout. aID
			// and its sibling arrays keep their values from the last successful load.
			YoutubeListingRowAdapter rowAdapter = new YoutubeListingRowAdapter(
					getActivity(), null, null);
			ListView listView = (ListView) getView().findViewById(R.id.listView);
			listView.setAdapter(rowAdapter);
			listView.setOnItemClickListener(this);

			return;
		}

		// Every array is sized to the item count, and a missing key leaves null at that index, so
		// an item without "playlistid" gives aPlaylistID[i] == null.
		int itemsSize = items.size();
		String titleArray[] = new String[itemsSize];
		String thumbURLArray[] = new String[itemsSize];
		Map<String, String> item;

		aID = new String[itemsSize];
		aName = new String[itemsSize];
		aYoutube = new String[itemsSize];
		aPic = new String[itemsSize];
		aFirstLoad = new boolean[itemsSize];
		aPlaylistID = new String[itemsSize];

		for (int i = 0; i < itemsSize; i++) {
			item = items.get(i);

			aID[i] = item.get("id");
			aName[i] = item.get("name");
			aYoutube[i] = item.get("youtube");
			aPic[i] = item.get("pic");
			aFirstLoad[i] = true;
			aPlaylistID[i] = item.get("playlistid");

			// Same values as aName and aPic, kept in separate arrays that are handed to the
			// adapter.
			titleArray[i] = item.get("name"); // Display Name
			thumbURLArray[i] = item.get("pic"); // Thumbnail

		}

		// Update the Adapter to redraw the ListView with the new set of
		// elements

		if (getView() != null) {
			YoutubeListingRowAdapter rowAdapter = new YoutubeListingRowAdapter(
					getActivity(), titleArray, thumbURLArray);
			ListView listView = (ListView) getView().findViewById(R.id.listView);
			listView.setAdapter(rowAdapter);
			listView.setOnItemClickListener(this);

			// itemsListView was found by the same id in onCreateView; this block also re-enables
			// it after refresh or onRefresh disabled it.
			if (itemsListView != null) {
				itemsListView.setAdapter(rowAdapter);
				itemsListView.setOnItemClickListener(this);
				itemsListView.setEnabled(true);
			}
		}

		if (loadingBar != null) {
			loadingBar.setVisibility(View.INVISIBLE);
		}

		if (getView() != null) {
			SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) getView()
					.findViewById(R.id.ptr_layout);
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Builds one row per title, alternates two row layouts and fetches each thumbnail with
	 * DownloadImageTask; with null arrays it shows a single no-videos row.
	 */
	public class YoutubeListingRowAdapter extends BaseAdapter {
		private Activity activity;
		private String[] imageURLArray;
		private String[] titleArray;

		public YoutubeListingRowAdapter(Activity a, String[] t, String[] i) {
			this.activity = a;
			this.titleArray = t;
			this.imageURLArray = i;
			if (inflater == null)
				inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			//if the Arrays is empty we still want one row
			if(titleArray == null) {
				// Only a null array gives the placeholder row; an empty array yields zero rows.
				return 1;
			}
			return titleArray.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each call inflates a row and starts a thumbnail download for its position. Exceptions
		 * are logged, and the row built so far, or null, is returned.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = null;

			try {

				// Even positions use the main row layout and odd ones the alternate, so rows 0 and
				// 2 share one look and rows 1 and 3 the other.
				if (position % 2 == 0) {
					vi = inflater.inflate(R.layout.video_channels_listing_row, parent,
							false);
				} else {
					vi = inflater.inflate(R.layout.video_channels_listing_row_alt,
							parent, false);
				}

				TextView title = (TextView) vi.findViewById(R.id.titleTextView);

				//if no items are retrieved we need to display a row saying no elements were retrieved
				if(titleArray == null || titleArray.length == 0) {
					return inflater.inflate(R.layout.no_videos_listing_row, parent,
							false);
				}

				title.setText(titleArray[position]);

				ImageView image = (ImageView) vi.findViewById(R.id.thumbImageView);

				DownloadImageTask imageTask = new DownloadImageTask(image);
				// imageURLArray lines up with titleArray by index because setFeedItems fills both
				// from the same item.
				imageTask.execute(new String[] { imageURLArray[position] });

			} catch (Exception e) {
				e.printStackTrace();
			}

			return vi;
		}
	}

	/**
	 * Copies the tapped row's values into the FeedAccount singleton, then opens
	 * YoutubeListActivity; the intent carries no extras, so FeedAccount is the only carrier of
	 * these values.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View clickedView, int position,
			long id) {

		// With no loaded arrays, as when only the no-videos row is shown, a tap does nothing.
		if (aYoutube == null || aYoutube.length == 0) {
			return;
		}
		String youtube = new String("");
		if (aYoutube[position] != null) {
			// Every "channel/" substring is removed, so "channel/ABC" becomes "ABC"; a null value
			// leaves an empty string.
			youtube = aYoutube[position].replace("channel/", "");
		}

		Log.v(this.getClass().getSimpleName(), "Channel ID: " + aID[position]);
		Log.v(this.getClass().getSimpleName(), "Channel Name: "
				+ aName[position]);
		Log.v(this.getClass().getSimpleName(), "Youtube: " + youtube);
		Log.v(this.getClass().getSimpleName(), "First Load: "
				+ aFirstLoad[position]);
		Log.v(this.getClass().getSimpleName(), "Playlist ID: "
				+ aPlaylistID[position]);

		FeedAccount.getInstance().setChannelID(aID[position]);
		FeedAccount.getInstance().setChannelName(aName[position]);
		FeedAccount.getInstance().setYoutube(youtube);
		FeedAccount.getInstance().setShowHeader(false);
		// True on the first tap of a row after a load and false afterwards, until setFeedItems
		// rebuilds the arrays.
		FeedAccount.getInstance().setFirstLoad(aFirstLoad[position]);
		FeedAccount.getInstance().setPlaylistId(aPlaylistID[position]);

		aFirstLoad[position] = false;

		Intent intent = new Intent(getActivity(), YoutubeListActivity.class);
		startActivity(intent);
	}

	/**
	 * Scroll smoothly to the top of the list view
	 */
	public void scrollToTop() {
		if (itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}

}
