/*
 * Serves radio stations to a media browser service: one owner stream read from default
 * preferences, and a station list fetched from a remote JSON feed and cached in mRadioStations.
 * List items are browsed under a prefixed media ID, while the cached MediaMetadata keeps the bare
 * stream URL, which next, previous, search and last-played lookups match against. The cache stays
 * null until a loadRadioList callback has run, so list lookups depend on a load having finished
 * first. A static Timer polls the playing stream's metadata every second and writes title changes
 * onto the MediaSession.
 */
package com.lorrolor.auto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.service.media.MediaBrowserService.Result;
import android.util.Log;

import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.music.MetadataRetriever;
import com.lorrolor.music.MusicPlayerFunctions;
import com.lorrolor.radio.RadioListFragment;
import com.soundcloud.api.Http;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioMediaHelper implements AutoMediaService.MediaSessionNavigationDelegate
{
    public interface OnRadioListLoadListener
    {
        void onRadioListLoad(List<MediaItem> radioList);
    }

    private static final String RADIO_LIST_ID_CANARY = "RADIO_LIST";
    /**
     * Fixed media ID for the single owner stream, matched exactly, not as a prefix.
     */
    private static final String STANDALONE_RADIO_STATION_ID = "radio";

    //for retrieving timed metadata
    private static final String METADATA_KEY_IS_RADIO_MEDIA = "is_radio";
    private static final int METADATA_INTERVAL = 1000;//in milliseconds, the time between metadata requests
    private static MetadataRetriever MetadataRetriever = new MetadataRetriever();
    private static Timer MetadataTimer;

    private MediaBrowserService mService;
    /**
     * Filled only inside the feed callback; entry i lines up with the i-th MediaItem sent to the
     * listener.
     */
    private List<MediaMetadata> mRadioStations = null;

    public RadioMediaHelper(MediaBrowserService service)
    {
        mService = service;
    }

    public boolean isRadioListStation(String mediaid)
    {
        // A prefix test, so any ID starting with the marker counts, whatever follows it.
        if(mediaid.startsWith(RADIO_LIST_ID_CANARY))
        {
            return true;
        }

        return false;
    }

    public boolean isStandaloneRadioStation(String mediaId)
    {
        if(mediaId.equals(STANDALONE_RADIO_STATION_ID))
        {
            return true;
        }
        return false;
    }

    public MediaMetadata getRadioListStation(String mediaid)
    {
        // Strips the prefix to get back the bare stream URL that the cached metadata holds as its
        // media ID; returns null when no cached station has that URL.
        String realMediaId = mediaid.substring(RADIO_LIST_ID_CANARY.length());
        for(MediaMetadata s : mRadioStations)
        {
            if(s.getDescription().getMediaId().equals(realMediaId))
            {
                return s;
            }
        }
        return null;
    }

    public MediaMetadata getStandaloneRadioStation()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mService);
        // The preference falls back to a string resource; an empty result means no owner stream is
        // configured, and the method returns null.
        String radiourl = sp.getString("OWNER_AUDIOSTREAM", mService.getString(R.string.listenlive));
        if (radiourl.equalsIgnoreCase(""))
            return null;

        String radiotitle = sp.getString("OWNER_AUDIOSTREAMNAME", mService.getString(R.string.listenlivetitle));
        String radioIconFile = "radio_photo.jpg";

        Bitmap icon = null;
        // The icon comes from the app's private files; when the file is absent or cannot be read,
        // the station is built with a null icon.
        if (mService.getFileStreamPath(radioIconFile).exists())
        {
            try (FileInputStream fis = mService.openFileInput(radioIconFile))
            {
                icon = BitmapFactory.decodeStream(fis);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return new MediaMetadata.Builder()
                .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, icon)
                .putString(MediaMetadata.METADATA_KEY_TITLE, radiotitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "")
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, radiourl)
                .putString(METADATA_KEY_IS_RADIO_MEDIA, "true")
                .build();
    }

    public static void saveCurrentStation(Context context, MediaMetadata currentMedia)
    {
        if(currentMedia == null)
        {
            return;
        }

        // Only radio metadata is remembered; other media leaves the saved station unchanged.
        if(currentMedia.containsKey(METADATA_KEY_IS_RADIO_MEDIA))
        {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e =sp.edit();

            // Same key that findIndexOfLastStationPlayed reads back.
            final String key = "LAST_PLAYED_RADIO_STATION_URL";
            final String value = currentMedia.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);

            e.putString(key, value);
            e.apply();
        }
    }

    public void loadRadioList(Resources res, final Result<List<MediaItem>> result)
    {
        // Detaching lets the browser service return before the feed arrives; the list is delivered
        // later through sendResult in the callback.
        result.detach();

        loadRadioList(res, new OnRadioListLoadListener()
        {
            @Override
            public void onRadioListLoad(List<MediaItem> radioList)
            {
                result.sendResult(radioList);
            }
        });
    }

    public void loadRadioList(Resources res, final OnRadioListLoadListener listener)
    {
        // Fills the USERID and USERNAME placeholders of the feed URL template from string
        // resources.
        String urlStr = res.getString(R.string.url_getRadioList);
        urlStr = urlStr.replace("USERID", res.getString(R.string.userid));
        urlStr = urlStr.replace("USERNAME", res.getString(R.string.username));
        RetrieveFeedTask rft = new RetrieveFeedTask(response ->
        {
            try
            {
                response = Http.formatJSON(response);
                JSONArray jsonarray = RadioListFragment.parseJSON(response);
                // The cache is replaced before parsing, so a null array leaves it empty rather
                // than holding an older list.
                mRadioStations = new ArrayList<>();
                List<MediaBrowser.MediaItem> mediaItems =  new ArrayList<>();

                if ( jsonarray == null )
                {
                    listener.onRadioListLoad(mediaItems);
                    return;
                }

                // Each entry yields two objects: a playable MediaItem whose ID carries the list
                // prefix, and a MediaMetadata whose media ID is the bare stream URL used for
                // playback and navigation.
                for (int i = 0; i < jsonarray.length(); i++)
                {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    String radioname = jsonobject.getString("name");
                    String iconUri = jsonobject.getString("radio_image");
                    String streamurl = jsonobject.getString("streamurl");
                    Bundle extras = new Bundle();
                    extras.putString("testExtra","testValue");
                    MediaDescription m = new MediaDescription.Builder()
                            .setTitle(radioname)
                            .setIconUri(Uri.parse(iconUri))
                            .setMediaId(RADIO_LIST_ID_CANARY + streamurl)
                            .setMediaUri(Uri.parse(streamurl))
                            .build();

                    MediaMetadata mmrd = new MediaMetadata.Builder()
                            .putText(MediaMetadata.METADATA_KEY_TITLE, m.getTitle())
                            .putText(MediaMetadata.METADATA_KEY_ARTIST, "")
                            .putText(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, m.getIconUri().toString())
                            .putText(MediaMetadata.METADATA_KEY_MEDIA_ID, jsonobject.getString("streamurl"))
                            .putString(METADATA_KEY_IS_RADIO_MEDIA, "true")
                            .build();

                    mRadioStations.add(mmrd);
                    MediaItem mi = new MediaItem(m, MediaItem.FLAG_PLAYABLE);
                    mediaItems.add(mi);
                }
                listener.onRadioListLoad(mediaItems);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                listener.onRadioListLoad(new ArrayList<>());
            }
        }, null, "", "", "radiolist.json");
        rft.execute(urlStr);
    }

    /**
     * Skip actions are offered for the list because getNextTrack and getPreviousTrack step through
     * the cached stations.
     */
    public long getRadioListAllowedPlaybackActions()
    {
        return (    PlaybackState.ACTION_PLAY |
                    PlaybackState.ACTION_PLAY_PAUSE |
                    PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                    PlaybackState.ACTION_SKIP_TO_NEXT |
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS
        );
    }

    /**
     * Without skip actions, since the owner stream is a single station with nothing to step to.
     */
    public long getStanadloneRadioAllowedPlaybackActions()
    {
        return (    PlaybackState.ACTION_PLAY |
                    PlaybackState.ACTION_PLAY_PAUSE |
                    PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
        );
    }

    /**
     * Titles are lowercased with the English locale before the substring test, so "Jazz FM"
     * becomes "jazz fm" and the query "jazz" matches it; the first matching station wins.
     */
    public MediaMetadata performSearch(String query)
    {
        if(mRadioStations != null)
        {
            for(MediaMetadata m : mRadioStations )
            {
                String title = m.getDescription().getTitle().toString().toLowerCase(Locale.ENGLISH);
                if (title.contains(query))
                {
                    return m;
                }
            }

            //if query is empty or radio is in query just return first station in list...
            if ((query.contains("radio") || query.isEmpty()) && mRadioStations.size() > 0 )
            {
                return mRadioStations.get(0);
            }
        }
        return null;
    }

    /**
     * Looks the station up first with indexOf and then by media ID; with three stations, index 2
     * becomes (2 + 1) % 3 = 0, wrapping to the first. An unknown station, or no cache yet, returns
     * currentTrack unchanged.
     */
    @Override
    public MediaMetadata getNextTrack(MediaMetadata currentTrack, Context context, MediaSession session, MediaPlayer player, String mediaId)
    {
        //current track should always be called (vs mediaid) if a radio list...
        if (mRadioStations != null && currentTrack != null)
        {
            int index = mRadioStations.indexOf(currentTrack);
            if (index == -1)
                index = this.findIndexByMediaId(currentTrack);

            if (index != -1)
            {
                index = (index + 1) % mRadioStations.size();
                currentTrack = mRadioStations.get(index);
            }
        }
        return currentTrack;
    }

    /**
     * Mirror of getNextTrack: index 0 wraps to the last station, other found indexes step back by
     * one, and -1 leaves currentTrack unchanged.
     */
    @Override
    public MediaMetadata getPreviousTrack(MediaMetadata currentTrack, Context context, MediaSession session, MediaPlayer player, String mediaId)
    {
        //current track should always be called (vs mediaid) if a radio list...
        if (mRadioStations != null && currentTrack != null)
        {
            int index = mRadioStations.indexOf(currentTrack);
            if (index == -1)
                index = this.findIndexByMediaId(currentTrack);

            if (index == 0)
            {
                index = mRadioStations.size() - 1;
                currentTrack = mRadioStations.get(index);
            }
            else if (index != -1)
            {
                index = index - 1;
                currentTrack = mRadioStations.get(index);
            }
        }
        return currentTrack;
    }

    /**
     * Compares media IDs ignoring case and returns the first match, or -1 when none matches.
     */
    private int findIndexByMediaId(MediaMetadata needle)
    {
        int retval = -1;
        for(int i = 0; i < mRadioStations.size(); i++)
        {
            MediaMetadata currentMedia = mRadioStations.get(i);
            String needleMediaId = needle.getText(MediaMetadata.METADATA_KEY_MEDIA_ID).toString();
            String mediaId = currentMedia.getText(MediaMetadata.METADATA_KEY_MEDIA_ID).toString();
            if (mediaId.equalsIgnoreCase(needleMediaId) )
            {
                retval = i;
                break;
            }
        }
        return retval;
    }

    /**
     * Falls back to index 0 both when no station URL has been saved and when the saved URL is no
     * longer in the loaded list.
     */
    public int findIndexOfLastStationPlayed()
    {
        // return 0 as default
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mService);
        final String key = "LAST_PLAYED_RADIO_STATION_URL";
        String lastPlayedRadioStationUrl = sp.getString(key, "");
        if (lastPlayedRadioStationUrl == null || lastPlayedRadioStationUrl.equalsIgnoreCase(""))
        {
            return 0;
        }
        else
        {
            for(int i = 0; i < mRadioStations.size(); i++)
            {
                MediaMetadata currentMedia = mRadioStations.get(i);
                String mediaId = currentMedia.getText(MediaMetadata.METADATA_KEY_MEDIA_ID).toString();
                if (mediaId.equalsIgnoreCase(lastPlayedRadioStationUrl) )
                {
                    return i;
                }
            }
            return 0; // default to first station
        }
    }

    public static boolean IsRadioMetadata(MediaMetadata currentMedia)
    {
        return (currentMedia.containsKey(METADATA_KEY_IS_RADIO_MEDIA));
    }

    /**
     * Synchronized together with StartMetadataRetrieverTask so that starting and cancelling do not
     * interleave on the shared static Timer.
     */
    public static synchronized void CancelMetadataRetrieverTask()
    {
        if (MetadataTimer != null)
        {
            MetadataTimer.cancel();
            MetadataTimer = null;
        }
    }

    public static synchronized void StartMetadataRetrieverTask(final String streamUrl, final MediaSession session, final Context context)
    {
        // Stops any earlier poller first, so at most one Timer updates the session at a time.
        CancelMetadataRetrieverTask();

        //rather than get the metadata from the intent pull it using a background thread...
        try
        {
            Log.d("RadioMediaHelper", "scheduling metadata retriever task...");
            // Song images are looked up only when the preference is exactly "Y", ignoring case.
            boolean bUpdateSongImage = PreferenceManager.getDefaultSharedPreferences(context).getString("UPDATE_SONG_IMAGE", "").equalsIgnoreCase("Y");
            MetadataUpdaterTask mut = new MetadataUpdaterTask(streamUrl, session, bUpdateSongImage);
            MetadataTimer = new Timer();
            // First run after 10 ms, then every METADATA_INTERVAL (1000 ms).
            MetadataTimer.schedule(mut, 10, METADATA_INTERVAL);
        }
        catch (MalformedURLException e)
        {
            Log.e("RadioMediaHelper", "error making metadata updater task: ", e);
        }
    }

    /**
     * Runs on the Timer's thread, polling the stream and pushing a new title to the session only
     * when it differs from the last one seen.
     */
    public static class MetadataUpdaterTask extends TimerTask
    {
        /**
         * Held weakly so the poller does not keep a released session alive; run cancels the timer
         * once it is cleared.
         */
        private WeakReference<MediaSession> mSessionRef;
        private MetadataRetriever mRetriever;
        private boolean bUpdateSongImage;
        /**
         * Icon URI of the current media when the task was built, or null when that media has no
         * icon.
         */
        private String mDefaultImage;
        private String previousTitle;

        public MetadataUpdaterTask(final String streamUrl, final MediaSession session, boolean bUpdateSongImage) throws MalformedURLException
        {
            mSessionRef = new WeakReference<MediaSession>(session);
            mRetriever = new MetadataRetriever();
            mRetriever.setStreamUrl(new URL(streamUrl));
            this.bUpdateSongImage = bUpdateSongImage;
            // Seeded with a value unlikely to match, so the first fetched title is treated as a
            // change and published.
            previousTitle = "Initial Title Set To Force A Change";

            if (MediaBrowserUtils.GetCurrentMedia().getDescription().getIconUri() != null)
            {
                mDefaultImage = MediaBrowserUtils.GetCurrentMedia().getDescription().getIconUri().toString();
            }
        }

        @Override
        public void run()
        {
            MediaSession session = mSessionRef.get();
            if (session == null)
            {
                //session has gone away. Stop this runnable
                RadioMediaHelper.CancelMetadataRetrieverTask();
                return;
            }

            try
            {
                mRetriever.refreshMeta();

                // The title is compared ignoring case and then saved, so a title that stays the
                // same across polls causes no further session updates.
                boolean bUpdateMetadata = !(previousTitle.equalsIgnoreCase(mRetriever.getStreamTitle()));
                previousTitle = mRetriever.getStreamTitle();
                if (bUpdateMetadata  )
                {
                    // An empty stream title skips the song image lookup and is published through
                    // the plain branch below.
                    if (bUpdateSongImage && !mRetriever.getStreamTitle().equalsIgnoreCase("") )
                    {
                        //first update the displayed metadata...
                        session.setMetadata(new MediaMetadata.Builder(MediaBrowserUtils.GetCurrentMedia())
                                .putText(MediaMetadata.METADATA_KEY_ARTIST, MediaBrowserUtils.GetCurrentMedia().getDescription().getTitle())
                                .putString(MediaMetadata.METADATA_KEY_TITLE, mRetriever.getStreamTitle())
                                .build());//set the metadata with the default image
                        MusicPlayerFunctions.updateSongImage(mRetriever.getStreamTitle(), null, true, null, null, false, session);//this will do an update on the session...
                    }
                    else
                    {
                        // Starts from the current media and moves the station title into the
                        // artist field; for station "Jazz FM" playing "Artist - Song", artist
                        // becomes "Jazz FM" and title "Artist - Song".
                        session.setMetadata(new MediaMetadata.Builder(MediaBrowserUtils.GetCurrentMedia())
                                .putText(MediaMetadata.METADATA_KEY_ARTIST, MediaBrowserUtils.GetCurrentMedia().getDescription().getTitle())
                                .putString(MediaMetadata.METADATA_KEY_TITLE, mRetriever.getStreamTitle())
                                .build());//set the metadata with the default image
                    }
                }
            }
            catch (IOException e)
            {
                // A failed fetch is only logged; the timer keeps running, so the next tick tries
                // again.
                Log.e("RadioMediaHelper", "Error retrieving stream metadata: ", e);
            }
        }
    }
}
