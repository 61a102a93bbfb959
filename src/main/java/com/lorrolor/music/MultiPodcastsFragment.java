/*
 * Presents a grid of podcasts whose titles and feed URLs come from two string-array resources
 * matched by position. Feeds download the first time the page is selected and on each
 * pull-to-refresh, which clears the stored feeds first. Each finished download stores its item
 * list in the shared FeedAccount under the feed URL and redraws the grid. A counter of pending
 * downloads decides when the progress bar and refresh spinner stop. Each cell takes its artwork
 * from the first episode of its stored feed, checking the shared image cache before downloading.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.music.FeedAccount.AccountType;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;

import java.util.List;
import java.util.Map;

/* The "multipodcasts" tab: a grid of the configured podcasts; each opens its episode list in MusicListingActivity. */
public class MultiPodcastsFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Parallel to feedURLArray: one position indexes both, so the two resources have to list their
     * entries in the same order and number.
     */
    private String[] titleArray;
    private String[] feedURLArray;
    private GridView gridView;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Counts downloads that have started but not yet reported back; returning to 0 hides the
     * progress indicators.
     */
    private int iLoading = 0;
    /**
     * Limits onPageSelected to loading once; later reloads only come from refresh().
     */
    private boolean bFirstLoad = true;
    private Tracker myTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_grid, container, false);

        titleArray = getResources().getStringArray(R.array.multiPodcastTitles);
        feedURLArray = getResources().getStringArray(R.array.multiPodcastFeeds);

        gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setAdapter(new PodcastAdapter());
        gridView.setOnItemClickListener(this);
        loadingBar = (ProgressBar) view.findViewById(R.id.listProgressBar);
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        mSwipeLayout.setOnRefreshListener(this);
        ((TextView) view.findViewWithTag("pageTitle")).setText(getResources().getString(R.string.tabPodcasts));

        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        myTracker = application.getDefaultTracker();

        return view;
    }

    /**
     * Method is called when this current view has been selected and is in view
     */
    public void onPageSelected() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabPodcasts));

        // Only the first selection loads. Later selections just set the title and log analytics.
        if (bFirstLoad) {
            reloadData();
            bFirstLoad = false;
        }

        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Podcasts").setLabel(null).build());
    }

    public void refresh() {
        // Clearing every stored feed makes reloadData download all of them again, because it skips
        // feeds that are already stored.
        for (String feedURL : feedURLArray)
            FeedAccount.getInstance().setFeedArrayDict(feedURL, null);

        // The spinner is shown first. reloadData turns it off when offline, when no download
        // started, or when the last download reports back.
        mSwipeLayout.setRefreshing(true);
        reloadData();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /* Downloads each podcast feed not stored yet; the episode list of a feed opens from its store. */
    private void reloadData() {
        // The offline check comes first, so no download starts and the counter is left unchanged.
        if (!Connectivity.isNetworkOnline(getActivity())) {
            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("No Connection").
                    setMessage("There's no connection to the Internet. Please try again later.").setPositiveButton("OK", null).show();
            mSwipeLayout.setRefreshing(false);
            return;
        }

        for (final String feedURL : feedURLArray) {
            // Feeds already in FeedAccount are skipped. For example, with three feeds of which one
            // is stored, two downloads start and iLoading rises by 2.
            if (FeedAccount.getInstance().getFeedArrayDict(feedURL) != null)
                continue;

            Log.v(getClass().getSimpleName(), "Podcast Feed URL: " + feedURL);
            iLoading++;
            loadingBar.setVisibility(View.VISIBLE);
            new MusicListingHelper.DownloadRSSTask(getActivity(), getResources(), AccountType.AT_MUSICFEED, new MusicListingHelper.OnFeedLoadListener() {
                @Override
                public void setFeedItems(List<Map<String, String>> itemList, String feedImageURL, AccountType acctType) {
                    // A null list leaves the feed unstored, so the next reload tries it again, but
                    // the report still counts down below.
                    if (itemList != null)
                        FeedAccount.getInstance().setFeedArrayDict(feedURL, itemList);

                    // Each report lowers the counter. The report that brings it to 0, such as the
                    // second of two, hides both indicators.
                    if (--iLoading == 0) {
                        loadingBar.setVisibility(View.INVISIBLE);
                        mSwipeLayout.setRefreshing(false);
                    }
                    ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                }

                @Override
                public void setTrackItems(JSONArray tracks) {
                }

                @Override
                public void setFeedTitle(String title) {
                }
            }).execute(feedURL);
        }

        // No download is pending, so no callback will stop the spinner; it is stopped here
        // instead.
        if (iLoading == 0)
            mSwipeLayout.setRefreshing(false);
    }

    public void scrollToTop() {
        if (gridView != null)
            gridView.smoothScrollToPosition(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the feed URL as the dictionary key, the same key the feed's items are stored
        // under in FeedAccount.
        startActivity(new Intent(getActivity(), MusicListingActivity.class)
                .putExtra("title", titleArray[position])
                .putExtra("dictKey", feedURLArray[position]));
    }

    /* A podcast: its artwork (the feed's image, which each episode carries) and name. */
    private class PodcastAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return feedURLArray.length;
        }

        @Override
        public Object getItem(int position) {
            return feedURLArray[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, so each branch below sets the image and replaces any
            // previous podcast's artwork.
            View view = convertView != null ? convertView : LayoutInflater.from(getActivity()).inflate(R.layout.grid_item, parent, false);
            ((TextView) view.findViewById(R.id.titleTextView)).setText(titleArray[position]);

            List<Map<String, String>> episodes = FeedAccount.getInstance().getFeedArrayDict(feedURLArray[position]);
            ImageView thumbImage = (ImageView) view.findViewById(R.id.thumbImageView);
            // The podcast's artwork is taken from the first episode's itunes:image:href entry. A
            // feed that is not loaded, or is empty, gives null.
            String imageURL = episodes == null || episodes.isEmpty() ? null : episodes.get(0).get("itunes:image:href");
            if (imageURL != null && FeedAccount.getInstance().getImage(imageURL) != null) {
                thumbImage.setImageBitmap(FeedAccount.getInstance().getImage(imageURL));
            } else if (imageURL != null) {
                final String strImage = imageURL;
                new DownloadImageTask(thumbImage, new DownloadImageTask.DownloadImageDelegate() {
                    @Override
                    public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                        // Caches the bitmap under its URL so later redraws take the cache branch.
                        // A failed download caches nothing and is tried again on the next redraw.
                        if (bitmap != null)
                            FeedAccount.getInstance().cacheImage(strImage, bitmap);
                    }
                }).execute(imageURL);
            } else {
                // While no feed is stored, the cell shows placeholder artwork until
                // notifyDataSetChanged redraws it.
                thumbImage.setImageResource(R.drawable.default_album);
            }
            return view;
        }
    }
}
