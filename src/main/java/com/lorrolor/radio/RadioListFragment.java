/*
 * Shows a list of radio stations in a fragment. When the view is created, the list is first filled
 * from a cached JSON file. It is then refreshed from a server URL by a background task, either on
 * the first page selection or on pull-to-refresh. Parsed station fields are stored in four
 * parallel arrays on the FeedAccount singleton; the inner row adapter reads titles and image URLs
 * from them, and the click handler reads them to pick a stream. onCreateView builds the URL and
 * assigns the tracker that onPageSelected and onStart use.
 */
package com.lorrolor.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.music.MusicPlayerActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the listener for row clicks and for swipe-to-refresh.
 */
public class RadioListFragment extends Fragment implements
        android.widget.AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
    private ListView itemsListView;
    private ProgressBar loadingBar;
    /**
     * Assigned lazily by the first ListingRowAdapter and then reused by every later adapter and
     * row.
     */
    private LayoutInflater inflater = null;
    /**
     * Built once in onCreateView; refresh sends its request to this address.
     */
    private String mURL_XML;
    private Tracker myTracker;
    /**
     * The same name is used to read the cache here and is handed to RetrieveFeedTask in refresh.
     */
    public static final String cacheFilename = "radiolist.json";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View fragLayoutView = inflater.inflate(R.layout.radio_list, container, false);

        loadingBar = fragLayoutView.findViewById(R.id.listProgressBar);
        itemsListView = fragLayoutView.findViewById(R.id.listView);

        // An empty resource keeps the layout's own background; otherwise a value such as "#FFFFFF"
        // is parsed and applied.
        if (!getResources().getString(R.string.tableBgColor).equals(""))
            itemsListView.setBackgroundColor(Color.parseColor(getResources().getString(R.string.tableBgColor)));

        SwipeRefreshLayout mSwipeRefreshLayout = fragLayoutView.findViewById(R.id.ptr_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mURL_XML = getResources().getString(R.string.url_getRadioList);
        // String.replace substitutes every occurrence, so each USERID and USERNAME placeholder in
        // the template is filled.
        mURL_XML = mURL_XML.replace("USERID", getResources().getString(R.string.userid));
        mURL_XML = mURL_XML.replace("USERNAME", getResources().getString(R.string.username));
        Log.v(getClass().getSimpleName(), "Radio List RSS URL:" + mURL_XML);


        InputStreamReader is = null;
        try {
            // Existence is checked in FeedAccount's save directory, while the content is opened by
            // name through openFileInput.
            File cacheFile = new File(FeedAccount.getInstance().getSaveFileDir(), cacheFilename);

            if (cacheFile.exists() && getActivity() != null) {
                is = new InputStreamReader(getActivity().openFileInput(cacheFilename));
                BufferedReader reader = new BufferedReader(is);

                StringBuilder jsonData = new StringBuilder();
                String line;

                // Lines are rejoined with a newline, so the JSON text keeps its line structure.
                while ((line = reader.readLine()) != null) {
                    jsonData.append(line).append("\n");
                }
                // Runs while getView() is still null, so setFeedItems fills only the itemsListView
                // field and leaves the swipe layout alone.
                setFeedItems(parseJSON(Http.formatJSON(jsonData.toString())));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing in finally releases the file handle even when parsing throws.
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (getActivity() != null) {
            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
            myTracker = application.getDefaultTracker();
        }
        return fragLayoutView;
    }

    /**
     * Sets the action bar title and, only on the first load recorded by FeedAccount, shows the
     * progress bar and starts a network refresh. The flag is cleared afterwards, so later page
     * selections reuse the loaded list. Then sends a screen view and a "Radio" event.
     */
    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());

        if (getActivity() != null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getResources().getString(R.string.tabRadioList));
            }
        }

        if (FeedAccount.getInstance().getFirstLoad()) {
            loadingBar.setVisibility(View.VISIBLE);
            refresh();

            // The flag lives on the shared singleton, so it stays cleared across new instances of
            // this fragment.
            FeedAccount.getInstance().setFirstLoad(false);
        }
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Build and send an Event.
        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Radio").setLabel(null).build());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set screen name.
        myTracker.setScreenName(getResources().getString(R.string.app_name));
    }

   /*
    Initiate an asynchronous task to retrieve the radio list from the server;
    once the task is completed, the data fills the list.
    */

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * The callback parses the downloaded text. A JSONException is turned into setFeedItems(null),
     * which shows the error dialog and stops the spinners. The cache filename is passed to the
     * task along with the activity.
     */
    public void refresh() {
        RetrieveFeedTask task = new RetrieveFeedTask(
                theData -> {
            try {
                setFeedItems(parseJSON(Http.formatJSON(theData)));
            }
            catch (JSONException e) {
                e.printStackTrace();
                setFeedItems(null);
            }
        }, getActivity(), "", "", cacheFilename);
        task.execute(mURL_XML);
    }

    /**
     * Expects text shaped like {"response":{"radiolist":[...]}}. A missing "response" or
     * "radiolist" key makes getJSONObject or getJSONArray throw JSONException.
     */
    public static JSONArray parseJSON(String data) throws JSONException {
        JSONObject jsonData = new JSONObject(data).getJSONObject("response");
        return jsonData != null ? jsonData.getJSONArray("radiolist") : null;
    }

    @SuppressWarnings("null")
	public void setFeedItems(JSONArray items) {

        // Looked up from the current root view; it stays null before the view is attached, as
        // during onCreateView.
        ListView listView = null;
        if (getView() != null) {
            listView = getView().findViewById(R.id.listView);
        }

        // Failure path: shows a dialog, hides progress, stops the swipe spinner and installs an
        // adapter over whatever arrays FeedAccount still holds. If they are null, that adapter
        // shows a single placeholder row.
        if (items == null) {
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Network Error")
                        .setMessage("Failed to connect to network. Please try again later.")
                        .setPositiveButton("OK", null).show();
            }
            loadingBar.setVisibility(View.INVISIBLE);
            itemsListView.setEnabled(true);

            if (getView() != null) {
                SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                mSwipeRefreshLayout.setRefreshing(false);

                ListingRowAdapter adapter = new ListingRowAdapter(getActivity());
                if (listView != null) {
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(this);
                }
            }
            return;
        }
        int itemCount = items.length();

        // Fresh arrays replace the old ones. Any existing adapter still holds the old array
        // references, which is why a new adapter is built below.
        FeedAccount.getInstance().setItemIDArray(new String[itemCount]);
        FeedAccount.getInstance().setTitleArray(new String[itemCount]);
        FeedAccount.getInstance().setStreamArray(new String[itemCount]);
        FeedAccount.getInstance().setPicArray(new String[itemCount]);

        JSONObject item;
        // A station whose object or key fails to read leaves null entries at that index, and the
        // loop continues with the next one.
        for (int i = 0; i < itemCount; i++) {
            try {
                item = items.getJSONObject(i);
                FeedAccount.getInstance().getItemIDArray()[i] = item.getString("rid");
                FeedAccount.getInstance().getTitleArray()[i] = item.getString("name");
                FeedAccount.getInstance().getStreamArray()[i] = item.getString("streamurl");
                FeedAccount.getInstance().getPicArray()[i] = item.getString("radio_image");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both the looked-up view and the field get the same new adapter. The field covers the
        // call from onCreateView, when getView() is null.
        if (getActivity() != null) {
            ListingRowAdapter adapter = new ListingRowAdapter(getActivity());
            if (listView != null) {
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
            }
            if (itemsListView != null) {
                itemsListView.setAdapter(adapter);
                itemsListView.setOnItemClickListener(this);
                itemsListView.setEnabled(true);
            }
        }
        if (loadingBar != null)
            loadingBar.setVisibility(View.INVISIBLE);

        if (getView() != null) {
            SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The position indexes all four parallel arrays, so they must have been filled together by
        // setFeedItems.
        if (FeedAccount.getInstance().getStreamArray() != null && FeedAccount.getInstance().getStreamArray().length != 0) {
        	Log.v(getClass().getSimpleName(), "ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
            Log.v(getClass().getSimpleName(), "Stream Name: " + FeedAccount.getInstance().getTitleArray()[position]);
            Log.v(getClass().getSimpleName(), "Stream URL: " + FeedAccount.getInstance().getStreamArray()[position]);
            Log.v(getClass().getSimpleName(), "Pic: " + FeedAccount.getInstance().getPicArray()[position]);

            BVActivity activity = (BVActivity) getActivity();
            if (activity != null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = pref.edit();
                // Remembers the chosen stream URL under LAST_PLAYED_RADIO_STATION_URL in the
                // default preferences, with an asynchronous apply.
                editor.putString("LAST_PLAYED_RADIO_STATION_URL", FeedAccount.getInstance().getStreamArray()[position]);
                editor.apply();
            }

            FeedAccount.getInstance().setSelectionIndex(position);
            // "Y" in any letter case selects the in-activity mini player; the music FeedAccount is
            // set to listen-live mode at the same index. Any other value starts
            // MusicPlayerActivity with CLEAR_TOP instead.
            if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                com.lorrolor.music.FeedAccount.getInstance().setAcctTypePlayer(com.lorrolor.music.FeedAccount.AccountType.AT_LISTENLIVE);
                com.lorrolor.music.FeedAccount.getInstance().setSelectionIndexPlayer(position);
                if (activity != null)
                    activity.loadMiniPlayer(true, false);
            }
            else
                startActivity(new Intent(activity, MusicPlayerActivity.class)
                        .putExtra("accttype", "listenlive")
                        .putExtra("btnBack", "Radio Stations")
                        .putExtra("origin", getClass().getSimpleName())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
    }

    /**
     * Snapshots the title and image arrays when it is constructed, so it shows the data present at
     * that moment.
     */
    public class ListingRowAdapter extends BaseAdapter {
        private String[] titleArray = FeedAccount.getInstance().getTitleArray();
        private String[] imageURLArray = FeedAccount.getInstance().getPicArray();

        private ListingRowAdapter(Activity a) {
            if (inflater == null)
                inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // Null arrays give a count of 1, so exactly one "no listing" row is drawn; an empty
            // array gives 0 rows.
            return titleArray == null ? 1 : titleArray.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is ignored: each call inflates a new row and starts a new thumbnail download
         * for that position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

        	View rowView = null;
        	
        	try
        	{
		        rowView = inflater.inflate(R.layout.radio_listing_row, parent, false);

				TextView titleTextView = rowView.findViewById(R.id.titleTextView);
				// The placeholder layout replaces the inflated row, so titleTextView is never used
				// on this branch.
				if (titleArray == null || titleArray.length == 0) {
					rowView = inflater.inflate(R.layout.no_radio_listing_row, parent, false);
				}
				else
				{
					titleTextView.setText(titleArray[position]);

		            // Load radio station thumbnail
		            String imageURL_Playlist = imageURLArray[position];
		            // Turns a small-image name into the full one, for example "st/42-s.jpg"
		            // becomes "st/42.jpg". Names without "-s.jpg" are unchanged.
		            imageURL_Playlist = imageURL_Playlist.replace("-s.jpg", ".jpg");
		            final String url = imageURL_Playlist;

                    ImageView thumbImageView = rowView.findViewById(R.id.thumbImageView);

                    // On completion, the bitmap is stored in FeedAccount's image cache under the
                    // full-size URL.
                    DownloadImageTask imageTask = new DownloadImageTask(thumbImageView,
					        ((imageView, bitmap) -> FeedAccount.getInstance().cacheImage(url, bitmap)));
					imageTask.execute(url);
				}

        	} catch (Exception e) {
        		e.printStackTrace();
        	}

        	return rowView;
         }
    }

    public void scrollToTop() {
        // Null before onCreateView has run, in which case nothing scrolls.
        if (itemsListView != null)
            itemsListView.smoothScrollToPosition(0);
    }
}
