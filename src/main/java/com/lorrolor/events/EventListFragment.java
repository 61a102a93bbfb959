/*
 * Shows a pull-to-refresh list of events read from a JSON feed, first from a private cache file
 * and then from the network. onCreateView starts LoadCachedFilesTask, which parses the cached text
 * and posts the array to setArrayItems on the main thread. onPageSelected (first time only),
 * refresh and onRefresh start DownloadJSONTask, which fetches the feed, rewrites the cache and
 * hands the parsed array, or null on any failure, to setArrayItems. setArrayItems stores the array
 * in the FeedAccount singleton under the events URL and installs an EventsListingRowAdapter;
 * onItemClick needs that stored array before it opens EventDetailsActivity.
 */
package com.lorrolor.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Shared with EventsListingRowAdapter, which fills it from the activity the first time an
	 * adapter is built and reuses it after that.
	 */
	private LayoutInflater inflater = null;
	/**
	 * The cache holds the raw JSON text of the last download despite the extension; it is written
	 * by DownloadJSONTask and read back by LoadCachedFilesTask.
	 */
	private String cacheFilename = "events.xml";
	private ListView itemsListView = null;
	private ProgressBar loadingBar = null;
	private Tracker myTracker;
	/**
	 * Used for both the connect and the read timeout, converted to milliseconds: 20 seconds
	 * becomes 20000 ms.
	 */
	private static final int timeoutSeconds = 20;
   /**
    * Read by the adapter when it builds each row, so it must be set here before any adapter is
    * created.
    */
   private boolean bDarkTheme = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Inflate the layout for this fragment
	    View returnView = inflater.inflate(R.layout.events_list_no_header, container, false);
	    
		loadingBar = (ProgressBar) returnView.findViewById(R.id.listProgressBar);
		itemsListView = (ListView) returnView.findViewById(R.id.listView);

		// The theme is chosen by a string resource rather than by code, and only the exact value
		// "Y" turns it on.
		if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
			Log.v(getClass().getSimpleName(), "Set Dark Theme");
			itemsListView.setBackgroundColor(Color.BLACK);
			ColorDrawable divColor = new ColorDrawable(Color.parseColor("#000000"));
			itemsListView.setDivider(divColor);
			bDarkTheme = true;
		}

	    // These must be set before eventsJSONURL is called, because the URL is built from them;
	    // without them it would contain the text "null".
	    FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
	    FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));
	    
	  	Log.v(getClass().getSimpleName(), "Events JSON URL:" + FeedAccount.getInstance().eventsJSONURL());
	  	
	  	((SwipeRefreshLayout) returnView.findViewById(R.id.ptr_layout)).setOnRefreshListener(this);

	  	AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
	  	myTracker = application.getDefaultTracker();

		
		// Shows the last saved feed straight away, with no network needed, each time the view is
		// created.
		new LoadCachedFilesTask(this).execute();

	    return returnView;
	}

	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + EventListFragment.this.getClass().getCanonicalName());

		if (getActivity() != null) {
			((BVActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabEvents));
		}

		// The singleton flag makes the automatic download happen once per process, and only when
		// online; it is cleared as soon as the task starts, whether or not the download succeeds.
		if (FeedAccount.getInstance().getFirstLoad() && Connectivity.isNetworkOnline(getActivity())) {
			loadingBar.setVisibility(View.VISIBLE);
			new DownloadJSONTask(this).execute(FeedAccount.getInstance().eventsJSONURL());
			FeedAccount.getInstance().setFirstLoad(false);
		}

		// A screen view and an "Events" event hit are both sent each time the page is selected.
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		myTracker.send(new HitBuilders.EventBuilder()
						.setCategory(getResources().getString(R.string.app_name))
						.setAction("Events")
						.setLabel(null)
						.build());
	}

	@Override
	public void onStart() {
		super.onStart();

		myTracker.setScreenName(getResources().getString(R.string.app_name));
	}

	/**
	 * When offline, only a dialog is shown and no task starts; otherwise the swipe spinner and
	 * loading bar show and the list stays disabled until setArrayItems enables it again.
	 */
	public void refresh() {
		try {
			if (!Connectivity.isNetworkOnline(getActivity())) {
				Log.i(getClass().getSimpleName(), "No Connection");
            if (getActivity() != null) {
					// Show alert
					new AlertDialog.Builder(getActivity())
							.setTitle("No Connection")
							.setMessage("The Internet is currently unavailable.  Please try again")
							.setPositiveButton("OK", null).show();
				}
				return;
			}

			if (getView() != null) {
				SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout);
				swipeRefreshLayout.setRefreshing(true);
      	}

			if (null != loadingBar) {
				loadingBar.setVisibility(View.VISIBLE);
			}

	    	if (null != itemsListView) {
	    	    itemsListView.setEnabled(false);
	    	}

			new DownloadJSONTask(this).execute(FeedAccount.getInstance().eventsJSONURL());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

   /**
    * Expects an object of the form {"response": {"events": [...]}}; getJSONObject and getJSONArray
    * throw JSONException if either key is missing or has the wrong type.
    */
   private JSONArray parseJSON(String jsonString) throws JSONException {
      JSONObject jobj = new JSONObject(jsonString);

      JSONObject response = jobj.getJSONObject("response");

      JSONArray array = null;
      
      if (response != null) {
      	array = response.getJSONArray("events");
      }      
      
      return array;
   }
	
	@Override
	public void onRefresh() {
		// Unlike refresh there is no connectivity check; offline, the download returns null and
		// setArrayItems shows the "No Events" dialog.
		loadingBar.setVisibility(View.VISIBLE);
		itemsListView.setEnabled(false);
		
		new DownloadJSONTask(this).execute(FeedAccount.getInstance().eventsJSONURL());
	}

	/**
	 * A null array means the download or parse failed; the dialog and placeholder row are shown
	 * only while the fragment is attached to an activity.
	 */
	public void setArrayItems(JSONArray jArray) {
		if (null == jArray) {
			if (getActivity() != null) {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(EventListFragment.this.getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(EventListFragment.this.getActivity());

            }
				builder
					.setTitle("No Events")
					.setMessage("There are no events available at this time.")
					.setPositiveButton("OK", null)
					.show();

				// Loading indicators are reset here because this branch returns before the common
				// reset at the end.
				loadingBar.setVisibility(View.INVISIBLE);
				itemsListView.setEnabled(true);
				if (getView() != null) {
					SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout);
					swipeRefreshLayout.setRefreshing(false);
				}
				if (getView() == null) {
					return;
				}

				// With a null array getCount returns 1, so the list shows a single "no events"
				// placeholder row.
				EventsListingRowAdapter mAdapter = new EventsListingRowAdapter(getActivity(), null);
				ListView listView = (ListView) getView().findViewById(R.id.listView);
				listView.setAdapter(mAdapter);
				listView.setOnItemClickListener(this);
			}
			return;
		}

		// Stored before any view work, so onItemClick can find the array even if the view is gone.
		FeedAccount.getInstance().setItemArrayDict(FeedAccount.getInstance().eventsJSONURL(), jArray);

		if (getView() != null) {
			EventsListingRowAdapter mAdapter = new EventsListingRowAdapter(getActivity(), jArray);
			ListView listView = (ListView) getView().findViewById(R.id.listView);
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(this);
			
			if (itemsListView != null) {
				itemsListView.setAdapter(mAdapter);
				itemsListView.setOnItemClickListener(this);
				itemsListView.setEnabled(true);
			}
		}

		if (loadingBar != null) {
			loadingBar.setVisibility(View.INVISIBLE);
		}
		if (getView() != null) {
			SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout);
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks are ignored until a feed array has been stored, for example on the placeholder
		// row after a failed first load.
		if (FeedAccount.getInstance().getItemArrayDict(FeedAccount.getInstance().eventsJSONURL()) == null) {
			return;
		}

		// Rows map one to one onto array indexes, so the clicked position is the index of the
		// selected event in the stored array.
		FeedAccount.getInstance().setSelectionIndex(position);
		FeedAccount.getInstance().setJsonKey(FeedAccount.getInstance().eventsJSONURL());
		Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
		startActivity(intent);
	}

	public void scrollToTop() {
		if (itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}

   /**
    * Builds each list row from the JSON object at the same index in the events array, or a
    * placeholder row when there is no array.
    */
   public class EventsListingRowAdapter extends BaseAdapter {
      private JSONArray jsonArray = null;
      private Activity activity = null;
      private String sOwnerSecColor;

      public EventsListingRowAdapter(Activity a, JSONArray jArray) {
         activity = a;
         jsonArray = jArray;

         if (inflater == null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         }

         SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
         // The owner's secondary colour comes from default shared preferences; the empty default
         // means the date block keeps the colour from its layout.
         sOwnerSecColor = sharedPref.getString("OWNER_SECCOLOR", "");
      }

      @Override
      public int getCount() {
      	// A null array still yields one row so the placeholder can be shown; an empty array yields
      	// zero rows, so getView is never called.
      	if (jsonArray == null) {
      		return 1;
      	}
         return jsonArray.length();
      }

      @Override
      public Object getItem(int position) {
         // Returns the position itself rather than the JSON object; click handling reads the array
         // from FeedAccount instead.
         return position;
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View vi = null;

			try {
            // convertView is not reused, so every call inflates a new row.
            vi = inflater.inflate(R.layout.events_listing_row, parent, false);
				
				if (jsonArray == null || jsonArray.length() == 0) {
					return inflater.inflate(R.layout.no_events_listing_row, parent, false);
				}

				if (sOwnerSecColor != null && !sOwnerSecColor.equalsIgnoreCase("")) {
               // The stored value is overwritten without '#' and then given alpha ee: for example
               // "#1a2b3c" becomes "1a2b3c" and is parsed as "#ee1a2b3c".
               sOwnerSecColor = sOwnerSecColor.replace("#","");
					ColorDrawable backgroundColor = new ColorDrawable(Color.parseColor("#ee" + sOwnerSecColor));
					LinearLayout dateBackground = (LinearLayout) vi.findViewById(R.id.dateBackground);
					dateBackground.setBackground(backgroundColor);
				}

				// The thumbnail loads in the background, and the finished bitmap is stored in
				// FeedAccount's image cache under its URL.
				if (jsonArray.getJSONObject(position).has("event_image")) {
					final String strImage = jsonArray.getJSONObject(position).getString("event_image");


					final ImageView imageView = (ImageView) vi.findViewById(R.id.thumbImageView);	            

					new DownloadImageTask(imageView,
							new DownloadImageTask.DownloadImageDelegate() {

								@Override
								public void imageDownloadFinished(ImageView iv,
										Bitmap bitmap) {
									FeedAccount.getInstance().cacheImage(strImage, bitmap);
								}
					}).execute(strImage);
				}
				 if (jsonArray.getJSONObject(position).has("event_start")) {
 				
         		// The start date must match this US-locale pattern; a ParseException jumps to the
         		// catch below, so the title and location of that row are never filled.
         		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);
         		
         		Date startDate = sdf.parse(jsonArray.getJSONObject(position).getString("event_start"));
         		
         		if (null != startDate) {
         			// The row shows only the month abbreviation and the day number, with no
         			// leading zero.
         			sdf = new SimpleDateFormat("MMM", Locale.US);
           			
           			TextView mTV = (TextView) vi.findViewById(R.id.monthTextView);
         			mTV.setText(sdf.format(startDate));
         			
         			sdf = new SimpleDateFormat("d", Locale.US);
           			
           			mTV = (TextView) vi.findViewById(R.id.dayTextView);
         			mTV.setText(sdf.format(startDate));
         		}
         	}

            if (jsonArray.getJSONObject(position).has("event_title")) {
                TextView titleTextView = (TextView) vi.findViewById(R.id.titleTextView);
                String strTitle = jsonArray.getJSONObject(position).getString("event_title");
                titleTextView.setText(strTitle);

                TextView locationTextView = (TextView) vi.findViewById(R.id.locationTextView);

                // The location is preferred; a non-empty phone number is the fallback; when both
                // are missing the text keeps its layout default.
                if (jsonArray.getJSONObject(position).has("event_location") && !jsonArray.getJSONObject(position).getString("event_location").equalsIgnoreCase("")) {
                    String strLocation = jsonArray.getJSONObject(position).getString("event_location");
                    locationTextView.setText(strLocation);
                } else if (jsonArray.getJSONObject(position).has("event_phone") && !jsonArray.getJSONObject(position).getString("event_phone").equalsIgnoreCase("")) {
                    String strPhone = jsonArray.getJSONObject(position).getString("event_phone");
                    locationTextView.setText(strPhone);
                }

                // Dark colours are applied only to rows that have a title, because this check sits
                // inside the title branch.
                if (bDarkTheme == true) {
                    titleTextView.setTextColor(Color.WHITE);
                    locationTextView.setTextColor(Color.WHITE);
						  vi.setBackgroundColor(Color.BLACK);
                }
            }
         } catch (JSONException je) {
            je.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
         return vi;
      }
   }

	
	/**
	 * Downloads the feed on a background thread, saves the raw text as the cache, and returns the
	 * parsed events array, or null on any failure.
	 */
	public class DownloadJSONTask extends AsyncTask<String, Void, JSONArray> {

		private EventListFragment fragment;

		public DownloadJSONTask(EventListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray jArray = null;
			String strJSONURL = params[0];

			Log.i(getClass().getSimpleName(), "Retrieve URL: " + strJSONURL);
			
			InputStream is = null;
					
			FileOutputStream outputStream = null;
			
			try {
				// Logs the requested host beside the session's peer host, then returns whatever
				// the platform's default verifier decides.
				HostnameVerifier hostnameVerifier = new HostnameVerifier() {
					public boolean verify(String host, SSLSession session) {
						// Log the hosts, then apply the platform's standard check
						Log.d(getClass().getSimpleName(), "Warning: URL Host: " + host + " vs. " + session.getPeerHost());
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
					}
				};

				URL url = new URL(strJSONURL);  

				// The cast works only for https URLs; any other scheme throws here, the generic
				// catch logs it, and the task returns null.
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setHostnameVerifier(hostnameVerifier);

				conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				
				is = conn.getInputStream();
				
				
				BufferedReader br = new BufferedReader(new InputStreamReader(is));

				StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine drops line breaks, so the lines are joined with no separator.
				while ((line = br.readLine()) != null) {
						sb.append(line);
				}
				br.close();
						
				String json = sb.toString();
				
				// The cache gets the text before formatJSON runs, and only while the fragment is
				// attached, because getActivity supplies the file context.
				if (getActivity() != null) {
					outputStream = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
					outputStream.write(json.getBytes());
					outputStream.close();
				}

            // The library's formatting is applied only to the copy that is parsed here, not to the
            // cached file.
            json = Http.formatJSON(json);

            Log.i(getClass().getSimpleName(), "json=" + json);
				jArray = parseJSON(json);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			return jArray;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// Runs on the main thread, so setArrayItems can touch views directly.
			fragment.setArrayItems(result);
		}
	}

	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {

		public LoadCachedFilesTask(EventListFragment fragment) {

		}

		/**
		 * Reads the cache file on a background thread, adding a newline after each line, and
		 * parses it with parseJSON. Because setArrayItems changes views, the parsed array is
		 * posted to the main looper. A missing file, a parse failure or a null array is only
		 * logged, so the UI stays as it was. The method always returns null.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
				if (getActivity().getFileStreamPath(cacheFilename).exists()) {
					BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));

					StringBuilder fileOutputBuilder = new StringBuilder();
					String line = "";
					while ((line = inputReader.readLine()) != null) {
						fileOutputBuilder.append(line);
						fileOutputBuilder.append("\n");
					}
					inputReader.close();

					final JSONArray finalArray = parseJSON(fileOutputBuilder.toString());

					if (finalArray != null) {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable(){
							public void run() {
								setArrayItems(finalArray);
							}
						});
					} else {
						throw new Exception();
					}
				} else {
					Log.i(getClass().getSimpleName(), "Cached File Does NOT Exist.  Exit");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


			return null;
		}
	}
}
