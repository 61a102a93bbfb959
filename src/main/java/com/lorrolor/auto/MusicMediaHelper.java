/*
 * Turns one music tab's feed into Android media browser items and starts playback of a chosen
 * item. The constructor resolves the tab's feed type, dictionary key and audio source through
 * MusicListingHelper.GetAcctType. loadMusicList detaches a browser result and starts a load with
 * this object as the listener; its setTrackItems or setFeedItems callback rebuilds mTracks and
 * answers the pending result. Each track description carries its feed index and duration as
 * extras. playTrack, getNextTrack, getPreviousTrack and performSearch all find tracks in mTracks
 * by media id (tab name plus title) and resolve a stream per feed type, so they need a completed
 * load first.
 */
package com.lorrolor.auto;

import android.content.Context;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.service.media.MediaBrowserService;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.GetAudioMackStreamTask;
import com.lorrolor.music.MusicListingHelper;
import com.lorrolor.music.MusicPlayerActivity;
import com.soundcloud.api.Stream;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicMediaHelper implements MusicListingHelper.OnFeedLoadListener,
    AutoMediaService.MediaSessionNavigationDelegate
{

  /**
   *  Enum For Tab's Index
   */
  public enum MusicTabNumber
  {
    /**
     * Each constant's name prefixes the media ids built for its tab, and its ordinal plus one is
     * passed to GetAcctType as the tab number, so TAB_3 gives the prefix "TAB_3" and the number 3.
     * Reordering or renaming constants changes both.
     */
    TAB_1,
    TAB_2,
    TAB_3,
    TAB_4,
    TAB_5
  }
  /**
   * Extras key for the track length in whole seconds; buildMediaMetadata multiplies it by 1000
   * because MediaMetadata durations are in milliseconds.
   */
  private static final String DURATION_KEY = "duration";
  /**
   * Extras key for the item's position in the loaded feed, used by playTrack to pick the matching
   * entry from the arrays stored in FeedAccount.
   */
  private static final String TRACK_INDEX_KEY = "track_index";

  private Context mContext;
  private MusicTabNumber mTabNum;
  private FeedAccount.AccountType mFeedType;
  private String mDictKey;
  private String mAudioSource;
  /**
   * Null until the first feed callback arrives; each callback replaces it, and its order matches
   * the feed order, so list positions and TRACK_INDEX_KEY values agree.
   */
  private List<MediaDescription> mTracks;
  /**
   * Fallback artwork for items that carry no image of their own; set from the first JSON item's
   * user avatar or from the map feed's album art.
   */
  private String mAlbumArtUrl = "";

  /**
   * Browser result detached in loadMusicList and answered by a feed callback; null when no request
   * is waiting, and late callbacks are ignored then.
   */
  private MediaBrowserService.Result<List<MediaBrowser.MediaItem>> mPendingResult;
  private JSONArray mJSONFeedItems;
  private String mFeedTitle = "";
  private List<Map<String,String>> mMapFeedItems;

  public MusicMediaHelper(Context context,
                          MusicTabNumber tabNum)
  {
    mContext = context;
    mTabNum = tabNum;

    // Writes the user id and name into the shared FeedAccount singleton, so every helper instance
    // overwrites the same values.
    FeedAccount.getInstance().setBVUserID(mContext.getResources().getString(R.string.userid));
    FeedAccount.getInstance().setBVUsername(mContext.getResources().getString(R.string.username));

    // TAB_1 leaves both values null, and TAB_2 supplies only a source; GetAcctType gets its second
    // argument true only for TAB_2.
    String accountType = null,
           accountSource = null;
    switch(mTabNum)
    {
      case  TAB_2:
          accountSource = context.getString(R.string.SecondMusicTabSource);
          break;
      case  TAB_3:
        accountType = context.getString(R.string.tabMusicType3);
        accountSource = context.getString(R.string.tabMusicSource3);
        break;
      case  TAB_4:
        accountType = context.getString(R.string.tabMusicType4);
        accountSource = context.getString(R.string.tabMusicSource4);
        break;
      case  TAB_5:
        accountType = context.getString(R.string.tabMusicType5);
        accountSource = context.getString(R.string.tabMusicSource5);
        break;
      default:
        break;
    }
    MusicListingHelper.AcctTypePayload acctPayload =
        MusicListingHelper.GetAcctType(context,
            mTabNum == MusicTabNumber.TAB_2,
            mTabNum.ordinal() + 1, accountType, accountSource, null, null);
    mFeedType = acctPayload.feedType;
    mDictKey = acctPayload.dictKey;
    mAudioSource = acctPayload.audioSource;


  }

  /**
   * Media ids are built as the tab name followed by the title, so a prefix match tells which tab
   * owns an id; musicId must not be null.
   */
  public boolean isMusicTrack(String musicId)
  {
    return musicId.startsWith(mTabNum.toString());
  }

  public void loadMusicList(MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result)
  {
    // A result from an earlier request is answered with an empty list before being replaced, so it
    // is not left detached with no answer.
    if (mPendingResult != null && mPendingResult != result)
    {
      // finish any pending request before replacing it
      mPendingResult.sendResult(new ArrayList<MediaBrowser.MediaItem>());
    }
    mPendingResult = result;
    // Detaching lets the service return now and send the list later from setTrackItems or
    // setFeedItems once the asynchronous load finishes.
    result.detach();

    // Requests the first page of the feed and passes this object as the listener that receives the
    // loaded items.
    MusicListingHelper.LoadData(mContext, mFeedType,
        false, 1, mDictKey, null,
        mAudioSource, this, null, null, null);
  }

  public void playTrack(String mediaId, Context context, MediaSession session,
                        MediaPlayer player, String audioMackFolder) {
    // Nothing can be played before a feed load has filled mTracks; in that case the session state
    // is left untouched.
    if (mTracks == null)
    {
      Log.e("MusicMediaHelper", "error playing media (" + mediaId + "), null tracks");
      return;
    }
    long allowableActions = getAllowablePlaybackActions();
    int playIdx = getMediaDescriptionIndex(mediaId);
    // An id not in the current list, for example one from another tab or an older load, reports
    // STATE_ERROR and plays nothing.
    if (playIdx == -1)
    {
      session.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions,
          PlaybackState.STATE_ERROR, 0));
      return;
    }
    // Buffering is announced first because several branches below resolve the stream
    // asynchronously and only start playback from a callback.
    session.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions,
        PlaybackState.STATE_BUFFERING, 0));

    MediaDescription playTrack = mTracks.get(playIdx);
    // The first metadata has an empty stream URL and only carries title, artist, art and duration
    // for display until a real source is known.
    session.setMetadata(buildMediaMetadata(playTrack, ""));
    int trackIndex = playTrack.getExtras().getInt(TRACK_INDEX_KEY);
    Log.d("MusicMediaHelper", "Playing track '" + playTrack.getTitle() +
        "'; mediaId = " + mediaId +
        ", feedType = " + mFeedType);
    switch (mFeedType)
    {
      case AT_SOUNDCLOUD:
      case AT_AUDIOMACK:
      case AT_AUDIOMACK2:
      case AT_AUDIOMACK3:
      case AT_AUDIOMACK4:
      case AT_AUDIOMACK5:
      case AT_AUDIOMACK_DICT:
      case AT_JSONFEED:
        try
        {
          JSONObject playObj;
          // Picks the stored JSON array that matches the feed type; AT_SOUNDCLOUD falls to the
          // final else. optJSONObject gives null for a missing index, and the resulting exception
          // on playObj.has lands in the outer catch as STATE_ERROR.
          if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK)
            playObj = FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex);
          else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK2)
            playObj = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex);
          else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK3)
            playObj = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex);
          else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK4)
            playObj = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex);
          else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK5)
            playObj = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex);
          else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK_DICT)
            playObj = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex);
          else if (mFeedType == FeedAccount.AccountType.AT_JSONFEED)
            playObj = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(trackIndex);
          else
            playObj = FeedAccount.getInstance().getScTrackArray().optJSONObject(trackIndex);
          // A downloaded copy is looked for as <public
          // Downloads>/<audioMackFolder>/<downloadId>.mp3; for folder "am" and id "x1" that is
          // .../am/x1.mp3. If the file exists it is played directly and the method returns.
          if (playObj.has("downloadId"))
          {
            // play the downloaded file if present, otherwise fall back to streaming
            try
            {
              String dName = playObj.getString("downloadId");
              if (dName != null && !dName.equalsIgnoreCase(""))
              {
                String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + audioMackFolder + "/" + dName +
                    ".mp3";
                File downloadFile = new File(downloadPath);
                if (downloadFile.exists())
                {
                  MediaBrowserUtils.HandlePlay(context, session, player,
                      buildMediaMetadata(playTrack, downloadPath),
                      allowableActions, true);
                  return;
                }
              }
            } catch (Exception exp)
            {
              exp.printStackTrace();
            }
          }
          // AudioMack entries hold either a "tracks" array, played from its first track, or a
          // single "id"; the stream URL comes from GetAudioMackStreamTask rather than from the
          // JSON.
          if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK ||
              mFeedType == FeedAccount.AccountType.AT_AUDIOMACK2 ||
              mFeedType == FeedAccount.AccountType.AT_AUDIOMACK3 ||
              mFeedType == FeedAccount.AccountType.AT_AUDIOMACK4 ||
              mFeedType == FeedAccount.AccountType.AT_AUDIOMACK5 ||
              mFeedType == FeedAccount.AccountType.AT_AUDIOMACK_DICT)
          {
            MediaDescription amTrack = playTrack;
            if (playObj.has("tracks"))
            {
              JSONArray tracks = playObj.getJSONArray("tracks");
              JSONObject firstTrack = tracks.optJSONObject(0);
              // Records the track count and resets the position to 0 in FeedAccount for the
              // entry's track list.
              FeedAccount.getInstance().setTrackLength(tracks.length());
              FeedAccount.getInstance().setTrackIndex(0);
              if(firstTrack.has("song_id"))
              {
                // The first track's own download is checked the same way as the entry's, before
                // any network lookup.
                if (firstTrack.has("downloadId"))
                {
                  // play the downloaded file if present, otherwise fall back to streaming
                  try
                  {
                    if (firstTrack.getString("downloadId") != null && !firstTrack.getString("downloadId").equalsIgnoreCase(""))
                    {
                      String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + audioMackFolder + "/" + firstTrack.getString("downloadId") +
                          ".mp3";
                      File downloadFile = new File(downloadPath);
                      if (downloadFile.exists())
                      {
                        MediaBrowserUtils.HandlePlay(context, session, player,
                            buildMediaMetadata(amTrack, downloadPath),
                            allowableActions, true);
                        return;
                      }
                    }
                  } catch (JSONException exp)
                  {
                    exp.printStackTrace();
                  } catch(Exception exp)
                  {
                    exp.printStackTrace();
                  }
                }
                String client_id = CommonFunctions.getAPIKey(context, "CLIENT_ID_AM");
                String client_secret = CommonFunctions.getAPIKey(context, "CLIENT_SECRET_AM");
                // The delegate runs once the task has resolved the song id into a URL, and only
                // then starts playback with that URL as the media source.
                GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate gdel = new GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate()
                {
                  @Override
                  public void playAudioMackStream(String songUrl)
                  {
                    MediaBrowserUtils.HandlePlay(context, session, player,
                        buildMediaMetadata(amTrack, songUrl),
                        allowableActions, true);
                  }
                };
                GetAudioMackStreamTask task = new GetAudioMackStreamTask(gdel, client_id, client_secret);
                // The lookup uses the first track's song_id; if that key is missing, no playback
                // is started from this branch.
                task.execute(firstTrack.getString("song_id"));
              }
            } else
            {
              if (playObj.has("id"))
              {
                String client_id = CommonFunctions.getAPIKey(context, "CLIENT_ID_AM");
                String client_secret = CommonFunctions.getAPIKey(context, "CLIENT_SECRET_AM");
                GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate gdel = new GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate()
                {
                  @Override
                  public void playAudioMackStream(String songUrl)
                  {
                    MediaBrowserUtils.HandlePlay(context, session, player,
                        buildMediaMetadata(amTrack, songUrl),
                        allowableActions, true);
                  }
                };
                GetAudioMackStreamTask task = new GetAudioMackStreamTask(gdel, client_id, client_secret);
                task.execute(playObj.getString("id"));
              }
              // A single-id entry counts as one track in FeedAccount.
              FeedAccount.getInstance().setTrackLength(1);
            }
          } else if(mFeedType == FeedAccount.AccountType.AT_JSONFEED)
          {
            // JSON feeds carry a ready streaming_url; on QNX or Amazon devices its https scheme is
            // changed to http before playing.
            String stream_url = playObj.getString("streaming_url");
            if (System.getProperty("os.name").equalsIgnoreCase("qnx")
                || Build.MANUFACTURER.equalsIgnoreCase("amazon"))
            {
              stream_url = stream_url.replace("https://", "http://");
            }
            Log.i(getClass().getSimpleName(), "Load Track URL: " + stream_url);

            MediaBrowserUtils.HandlePlay(context, session, player,
                buildMediaMetadata(playTrack, stream_url),
                allowableActions, true);
          }else
          {
            // Covers AT_SOUNDCLOUD: the stored stream_url is extended with the SoundCloud client
            // id and resolved asynchronously to the final stream.
            String stream_url = playObj.getString("stream_url");
            Log.i(getClass().getSimpleName(), "Load Track URL: " + stream_url);

            if (System.getProperty("os.name").equalsIgnoreCase("qnx")
                || Build.MANUFACTURER.equalsIgnoreCase("amazon"))
            {
              stream_url = stream_url.replace("https://", "http://");
              Log.i(getClass().getSimpleName(), "Changed Track URL: " + stream_url);

            }

            stream_url += "?consumer_key=" + CommonFunctions.getAPIKey(context, "CLIENT_ID_SC");

            MusicPlayerActivity.SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate del = new MusicPlayerActivity.SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate()
            {
              @Override
              public void resolveResult(Stream result)
              {
                String stream_url = result.streamUrl;
                try
                {
                  Log.i(getClass().getSimpleName(), "Load Track URL: " + stream_url);
                  MediaBrowserUtils.HandlePlay(context, session, player,
                      buildMediaMetadata(playTrack, stream_url),
                      allowableActions, true);
                } catch (Exception e)
                {
                  Log.e("MusicMediaHelper", "error playing soundcloud track: ", e);
                  session.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions,
                      PlaybackState.STATE_ERROR, 0));
                }
              }

              @Override
              public void resolveError(Exception error)
              {
                Log.e("MusicMediaHelper", "error playing soundcloud track: ", error);
                session.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions,
                    PlaybackState.STATE_ERROR, 0));
              }
            };
            MusicPlayerActivity.SoundCloudAPIResolveTask task = new MusicPlayerActivity.SoundCloudAPIResolveTask(del);
            task.execute(new String[]{stream_url});
          }
        } catch(Exception exp)
        {
          Log.e("MusicMediaHelper", "error playing soundcloud track: ", exp);
          session.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions,
              PlaybackState.STATE_ERROR, 0));
        }
        break;
      case AT_MUSICFEED:
      case AT_MUSICFEED2:
      case AT_BLOGTALK:
        // Map feeds keep their items in FeedAccount: AT_MUSICFEED2 in its own list, the others
        // under the current feed URL; the stream is the item's "media:url".
        Map<String,String> feedItem;
        if (mFeedType == FeedAccount.AccountType.AT_MUSICFEED2)
          feedItem = FeedAccount.getInstance().getFeedItems2().get(trackIndex);
        else
          feedItem = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(trackIndex);
        MediaBrowserUtils.HandlePlay(context, session, player,
            buildMediaMetadata(playTrack, feedItem.get("media:url")),
            allowableActions, true);
        break;
      case AT_LISTENLIVE:
        try
        {
          // Live streams ignore the track index and play the radio FeedAccount's stream at its
          // current selection index; a bad index is caught and reported as STATE_ERROR.
          MediaBrowserUtils.HandlePlay(context, session, player,
              buildMediaMetadata(playTrack, com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()]),
              allowableActions, true);
        } catch (Exception e)
        {
          Log.e("MusicMediaHelper", "error playing listenlive track: ", e);
          session.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions,
              PlaybackState.STATE_ERROR, 0));
        }
        break;
      case AT_MIXCLOUD:
        // Mixcloud playback is not resolved here; the session goes straight to STATE_ERROR.
        session.setPlaybackState(MediaBrowserUtils.BuildState(allowableActions,
            PlaybackState.STATE_ERROR, 0));
        break;
      // Other feed types leave the session in the buffering state set above.
      default:
        break;
    }
  }

  /**
   * Builds the session metadata; METADATA_KEY_MEDIA_ID holds the stream URL or file path rather
   * than the browse id, and a missing duration extra reads as 0. For a 215 s track the duration is
   * 215000 ms.
   */
  private MediaMetadata buildMediaMetadata(MediaDescription mediaObj, String streamUrl)
  {
    MediaMetadata.Builder builder = new MediaMetadata.Builder()
        .putText(MediaMetadata.METADATA_KEY_TITLE, mediaObj.getTitle())
        .putText(MediaMetadata.METADATA_KEY_ARTIST, mediaObj.getSubtitle())
        .putText(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
            mediaObj.getIconUri() == null ? null : mediaObj.getIconUri().toString())
        .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, streamUrl)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, mediaObj.getExtras()
                .getInt(DURATION_KEY) * 1000);
    return builder.build();
  }

  @Override
  public void setTrackItems(JSONArray mediaArray)
  {
    // A failed load delivers null, which is answered with an empty list; the null check comes
    // first so a null array with no waiting request just returns below.
    if (mediaArray == null && mPendingResult != null)
    {
      mPendingResult.sendResult(new ArrayList<MediaBrowser.MediaItem>());
      mPendingResult = null;
      return;
    }
    // No waiting request means the list is not rebuilt, so mTracks keeps the earlier load.
    if (mPendingResult == null)
    {
      return;
    }
    Log.d("MusicMediaHelper", "MusicMediaHelper setTrackItems called!");
    setFeedTitle(FeedAccount.getInstance().getFeedTitle());
    mJSONFeedItems = mediaArray;
    List<MediaBrowser.MediaItem> mediaList = new ArrayList<>();
    mTracks = new ArrayList<>();
    try
    {
      // The first item's user avatar becomes the default art for items without artwork_url.
      if (mJSONFeedItems.length() > 0 &&
          mJSONFeedItems.getJSONObject(0).optJSONObject("user") != null)
        mAlbumArtUrl = mJSONFeedItems.getJSONObject(0).getJSONObject("user").getString("avatar_url");
      for (int i = 0; i < mJSONFeedItems.length(); ++i)
      {
        JSONObject jsonItem = mJSONFeedItems.getJSONObject(i);
        // Missing title, artist or artwork fall back to "" or the default art, so every item still
        // builds.
        String title = jsonItem.has("title") ?
            jsonItem.getString("title") : "";
        String albumArtUrl = jsonItem.has("artwork_url") ?
            jsonItem.getString("artwork_url") : mAlbumArtUrl;
        String artist = jsonItem.has("artist") ?
            jsonItem.getString("artist") : "";
        Bundle extras = new Bundle();
        extras.putInt(TRACK_INDEX_KEY, i);
        try
        {
          // "duration" is read as milliseconds and stored as whole seconds, e.g. 215000 becomes
          // 215. Otherwise "song_duration" is parsed as HH:mm:ss, e.g. "00:03:35" gives 0*3600 +
          // 3*60 + 35 = 215.
          if (jsonItem.has("duration") && !jsonItem.getString("duration").isEmpty())
          {
            extras.putInt(DURATION_KEY, jsonItem.getInt("duration") / 1000);
          }
          else if (jsonItem.has("song_duration"))
          {
            SimpleDateFormat aSdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Date songDur = aSdf.parse(jsonItem.getString("song_duration"));
            Calendar songDurCal = Calendar.getInstance();
            songDurCal.setTime(songDur);
            extras.putInt(DURATION_KEY, songDurCal.get(Calendar.HOUR_OF_DAY) * 3600
                + songDurCal.get(Calendar.MINUTE) * 60 + songDurCal.get(Calendar.SECOND));
          }
        }
        catch(Exception exp)
        {
          // A bad duration is only logged; the item is still listed and reads as 0 seconds.
          Log.e("MusicMediaHelper", "error getting track duration: ", exp);
        }
        Log.d("MusicMediaHelper", "track " + title + "; " + extras.getInt(DURATION_KEY) + " s");
        MediaDescription item =
             new MediaDescription.Builder()
                .setTitle(title)
                .setSubtitle(artist)
                .setIconUri(Uri.parse(albumArtUrl))
                .setMediaId(mTabNum.toString() + title)
                .setExtras(extras)
                .build();
        mTracks.add(item);
        mediaList.add(new MediaBrowser.MediaItem(item, MediaBrowser.MediaItem.FLAG_PLAYABLE));
      }
    }
    catch (JSONException e)
    {
      // Any JSON error answers the request with an empty list; mTracks keeps the items built
      // before the error.
      Log.e("MusicMediaHElper", "Music MediaHElper setTrackItems error: ", e);
      mPendingResult.sendResult(new ArrayList<MediaBrowser.MediaItem>());
      mPendingResult = null;
      return;
    }
    // Stores the raw array in FeedAccount where playTrack later reads it by track index; Mixcloud
    // data is keyed by the current feed URL, and other types are not stored here.
    switch (mFeedType)
    {
      case AT_SOUNDCLOUD:
        FeedAccount.getInstance().setScTrackArray(mJSONFeedItems);
        break;
      case AT_AUDIOMACK:
        FeedAccount.getInstance().setAmTrackArray(mJSONFeedItems);
        break;
      case AT_MIXCLOUD:
        FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), mJSONFeedItems);
        break;
      default:
        break;
    }
    mPendingResult.sendResult(mediaList);
    mPendingResult = null;
  }

  /**
   * Handles map-based feeds such as podcasts: stores the items in FeedAccount for playTrack, then
   * builds one playable item per map and answers the waiting request.
   */
  @Override
  public void setFeedItems(List<Map<String, String>> aNewsItems, String aAlbumArtUrl,
                           FeedAccount.AccountType aFeedType)
  {
    // Unlike setTrackItems, the waiting request is checked first, so a null list with no request
    // is ignored.
    if (mPendingResult == null)
    {
      return;
    }
    if (aNewsItems == null)
    {
      mPendingResult.sendResult(new ArrayList<MediaBrowser.MediaItem>());
      mPendingResult = null;
      return;
    }
    mMapFeedItems = aNewsItems;
    mAlbumArtUrl = aAlbumArtUrl;
    // AT_MUSICFEED2 items go to their own list; all other types are keyed by the current feed URL,
    // matching where playTrack looks them up.
    if (aFeedType == FeedAccount.AccountType.AT_MUSICFEED2)
    {
      FeedAccount.getInstance().setFeedItems2(mMapFeedItems);
      FeedAccount.getInstance().setFeedImageURL(aAlbumArtUrl);
    }
    else
    {
      FeedAccount.getInstance().setFeedArrayDict(
          FeedAccount.getInstance().getFeedURL(), aNewsItems);
      FeedAccount.getInstance().setFeedImageURL(aAlbumArtUrl);
    }
    List<MediaBrowser.MediaItem> mediaList = new ArrayList<>();
    mTracks = new ArrayList<>();
    for (int i = 0; i < aNewsItems.size(); ++i)
    {
      Map<String, String> item = aNewsItems.get(i);
      // The item's iTunes image wins over the feed art; a "1400x1400" size in either URL is
      // replaced with "320x240".
      String albumArtUrl = item.get("itunes:image:href");
      if (albumArtUrl == null)
        albumArtUrl = mAlbumArtUrl;
      if (albumArtUrl != null)
        albumArtUrl = albumArtUrl.replace("1400x1400", "320x240");
      Bundle extras = new Bundle();
      extras.putInt(TRACK_INDEX_KEY, i);
      try
      {
        String durString = item.get("itunes:duration");
        if (durString != null)
        {
          // Feeds whose URL mentions podomatic or spreaker give itunes:duration as plain seconds,
          // e.g. "3723"; the rest are parsed as HH:mm:ss, e.g. "01:02:03" gives 3600 + 120 + 3 =
          // 3723.
          if (FeedAccount.getInstance().getFeedURL().contains("podomatic") ||
              FeedAccount.getInstance().getFeedURL().contains("spreaker"))
          {
            extras.putInt(DURATION_KEY, Integer.parseInt(durString));
          } else
          {
            SimpleDateFormat aSdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Date songDur = aSdf.parse(durString);
            Calendar songDurCal = Calendar.getInstance();
            songDurCal.setTime(songDur);
            extras.putInt(DURATION_KEY, songDurCal.get(Calendar.HOUR_OF_DAY) * 3600
                + songDurCal.get(Calendar.MINUTE) * 60 + songDurCal.get(Calendar.SECOND));
          }
        }
      }
      catch(Exception exp)
      {
        // A duration that fails to parse is logged and the item reads as 0 seconds.
        Log.e("MusicMediaHelper", "error getting song duration: ", exp);
      }
      Log.d("MusicMediaHelper", "track " + item.get("title") + "; " + extras.getInt(DURATION_KEY) + " s");
      MediaDescription trackItem =
          new MediaDescription.Builder()
              .setTitle(item.get("title"))
              .setSubtitle(item.get("artist"))
              .setIconUri(albumArtUrl == null ? null : Uri.parse(albumArtUrl))
              .setMediaId(mTabNum.toString() + item.get("title"))
              .setExtras(extras)
              .build();
      mTracks.add(trackItem);
      mediaList.add(new MediaBrowser.MediaItem(trackItem, MediaBrowser.MediaItem.FLAG_PLAYABLE));
    }
    mPendingResult.sendResult(mediaList);
    mPendingResult = null;
  }

  @Override
  public void setFeedTitle(String aTitle)
  {
    mFeedTitle = aTitle;
  }

  /**
   * The same bitmask is passed to every playback state built in this class, so controllers always
   * offer play, pause toggle, play-by-id and skipping.
   */
  public long getAllowablePlaybackActions()
  {
    return PlaybackState.ACTION_PLAY |
        PlaybackState.ACTION_PLAY_PAUSE |
        PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
        PlaybackState.ACTION_SKIP_TO_NEXT |
        PlaybackState.ACTION_SKIP_TO_PREVIOUS;
  }

  @Override
  public MediaMetadata getNextTrack(MediaMetadata currentTrack, Context context, MediaSession session,
                                    MediaPlayer player, String downloadFolder)
  {
    // The current track is found again from its title and tab prefix, and the modulo wraps around:
    // with 5 tracks, index 4 gives 0. A title not in the list gives -1 + 1 = 0, the first track.
    int playIdx = (getMediaDescriptionIndex(mTabNum.toString() + currentTrack.getDescription().getTitle()) + 1) % mTracks.size();
    playTrack(mTracks.get(playIdx).getMediaId(), context, session, player, downloadFolder);
    // Returns null because playTrack already updates the session metadata and starts playback.
    return null;
  }

  @Override
  public MediaMetadata getPreviousTrack(MediaMetadata currentTrack, Context context, MediaSession session,
                                        MediaPlayer player, String downloadFolder)
  {
    // Index 0 is moved to mTracks.size() before the decrement, so the previous track of the first
    // one is the last: with 5 tracks, 0 gives 4.
    int playIdx = getMediaDescriptionIndex(mTabNum.toString() + currentTrack.getDescription().getTitle());
    if (playIdx == 0)
      playIdx = mTracks.size();
    playIdx--;
    playTrack(mTracks.get(playIdx).getMediaId(), context, session, player,
        downloadFolder);
    return null;
  }

  /**
   * Plays the first track whose lower-cased title contains the query; the query is not lower-cased
   * here, so one with capitals never matches. Returns false when nothing matched or no feed has
   * loaded.
   */
  public boolean performSearch(String query, Context context, MediaSession session,
                               MediaPlayer player, String downloadFolder)
  {
    boolean isSearchSuccess = false;
    if (mTracks != null)
    {
      for (MediaDescription description : mTracks)
      {
        if (description.getTitle().toString().toLowerCase(Locale.ENGLISH).contains(query))
        {
          playTrack(description.getMediaId(), context, session, player, downloadFolder);
          isSearchSuccess = true;
          break;
        }
      }
    }
    return isSearchSuccess;
  }

  public FeedAccount.AccountType getFeedType()
  {
    return mFeedType;
  }

  /**
   * Linear search in list order that returns the first exact media id match or -1, logging each
   * mismatch; mTracks must be non-null.
   */
  private int getMediaDescriptionIndex(String mediaId)
  {
    int descriptionIndex = 0;
    for (MediaDescription description : mTracks)
    {
      if (description.getMediaId().equals(mediaId))
      {
        return descriptionIndex;
      }
      Log.d("MusicMediaHelper", description.getMediaId() + " != " + mediaId);
      descriptionIndex++;
    }
    return -1;
  }
}
