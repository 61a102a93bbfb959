/*
 * Shows one album from the shared music FeedAccount as a list of song titles, each paired with the
 * album's artist. A string resource decides whether the list sits inside a sliding mini-player
 * layout. getMixtape picks the track list that matches the account type and returns its entry at
 * the current selection index. Tapping a song copies the browsing type, key and selection into
 * FeedAccount's player fields, along with the track count and a 1-based position. It then plays
 * the song in the mini player or opens the full player screen.
 */
package com.lorrolor.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* An album (mixtape): the songs of the selected entry of the current list; a tap plays that song of the album. */
public class MixtapeActivity extends BVActivity implements AdapterView.OnItemClickListener {

    /**
     * Never null after onCreate: a missing album or track list becomes an empty array, and
     * onItemClick relies on that for songs.length().
     */
    private JSONArray songs;
    private String strTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onItemClick reads the same resource flag again, so layout and playback always use the
        // same mode.
        boolean bMiniPlayer = getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y");
        if (bMiniPlayer) {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            // The album view is inserted at index 0, ahead of the panel's existing children.
            slidingLayout.addView(getLayoutInflater().inflate(R.layout.mixtape, slidingLayout, false), 0);
        } else {
            setContentView(R.layout.mixtape);
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbarCommon));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs only in mini-player mode, after the layout containing the mini player has been set.
        if (bMiniPlayer)
            initMiniPlayer();

        JSONObject mixtape = getMixtape();
        // optJSONArray gives null when "tracks" is missing or is not an array.
        songs = mixtape == null ? null : mixtape.optJSONArray("tracks");
        if (songs == null)
            songs = new JSONArray();

        strTitle = mixtape == null ? "" : mixtape.optString("title");
        getSupportActionBar().setTitle(strTitle);
        ((TextView) findViewById(R.id.mixtapeTitleTextView)).setText(strTitle);
        if (mixtape != null) {
            ((TextView) findViewById(R.id.mixtapeArtistTextView)).setText(mixtape.optString("artist"));
            new DownloadImageTask((ImageView) findViewById(R.id.mixtapeImageView)).execute(mixtape.optString("artwork_url"));
        }

        List<Map<String, String>> songList = new ArrayList<>();
        // When mixtape is null, songs is the empty array from above, so this loop never reaches
        // mixtape.optString. Every row shows the album's artist, not a per-song artist.
        for (int i = 0; i < songs.length(); i++) {
            Map<String, String> song = new HashMap<>();
            song.put("title", songs.optJSONObject(i).optString("title"));
            song.put("artist", mixtape.optString("artist"));
            songList.add(song);
        }
        ListView listView = (ListView) findViewById(R.id.mixtapeListView);
        listView.setAdapter(new SimpleAdapter(this, songList, R.layout.music_listing_row,
                new String[]{"title", "artist"}, new int[]{R.id.titleTextView, R.id.artistTextView}));
        listView.setOnItemClickListener(this);

        // Each time the screen opens, it sends one analytics event labelled with the album title;
        // an album that failed to load sends an empty label.
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Mixtape").setLabel(strTitle).build());
    }

    /* The selected entry of the list the account type and key name. */
    private JSONObject getMixtape() {
        FeedAccount account = FeedAccount.getInstance();
        JSONArray tracks = null;
        // Any account type not listed leaves tracks null, so the method returns null and the
        // screen shows an empty album. AT_JSONFEED reads the same dictionary, keyed by the feed
        // URL instead of the JSON key.
        switch (account.getAcctType()) {
            case AT_AUDIOMACK:
                tracks = account.getAmTrackArray();
                break;
            case AT_AUDIOMACK2:
                tracks = account.getAmTrackArray2();
                break;
            case AT_AUDIOMACK3:
                tracks = account.getAmTrackArray3();
                break;
            case AT_AUDIOMACK4:
                tracks = account.getAmTrackArray4();
                break;
            case AT_AUDIOMACK5:
                tracks = account.getAmTrackArray5();
                break;
            case AT_AUDIOMACK_DICT:
                tracks = account.getAmTrackArrayDict(account.getJsonKey());
                break;
            case AT_JSONFEED:
                tracks = account.getAmTrackArrayDict(account.getFeedURL());
                break;
        }
        // optJSONObject gives null for a negative or out-of-range selection index.
        return tracks == null ? null : tracks.optJSONObject(account.getSelectionIndex());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FeedAccount account = FeedAccount.getInstance();
        // Copies the browsing state into the player's own fields before playback starts.
        account.setAcctTypePlayer(account.getAcctType());
        account.setJsonKeyPlayer(account.getJsonKey());
        account.setSelectionIndexPlayer(account.getSelectionIndex());
        account.setTrackLength(songs.length());
        // Track indexes are 1-based. Tapping position 3 of a 10-song album stores index 4 and
        // length 10.
        account.setTrackIndex(position + 1);

        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            // the tapped song, not the album's first (loadMiniPlayer(true, ...) starts an album at its first song)
            loadMiniPlayer(false, false);
            MusicPlayerFunctions.playSelection(this, true, false);
        } else {
            // In full-screen mode, the player gets an empty accttype extra, the album title under
            // btnBack, and this class name as the origin.
            startActivity(new Intent(this, MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", strTitle).putExtra("origin", getClass().getSimpleName()));
        }
    }
}
