/*
 * Downloads an RSS-style blog feed in the background, saves the raw text to a private cache file
 * and turns it into a list of per-post maps. The URL comes from the task argument or, if that is
 * empty, from the stored "URL_GETBLOGS" preference. While parsing, text and attributes found
 * outside any item are collected as blog-owner settings; these are written to shared preferences,
 * pushed into the photo, video, radio and music FeedAccount classes, and used to refresh the
 * calling screen and, when the analytics id changes, the default tracker. The resulting list, or
 * null on any failure, is handed to the delegate on the UI thread.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The task takes the feed URL as its first argument and yields one map per kept post, keyed by
 * child tag name or "tag:attribute".
 */
public class RetrieveBlogsXML extends AsyncTask<String, Void, List<Map<String, String>>> {
    /**
     * Callback for the finished list; it receives null when no URL is available, the download
     * fails or parsing throws.
     */
    public interface RetrieveBlogsXMLDelegate {
        void finishedBlogsXML(List<Map<String, String>> blogs);
    }

    private RetrieveBlogsXMLDelegate delegate;

    private Activity activity = null;
    /**
     * Private file that receives the raw feed text on every successful download, before it is
     * parsed.
     */
    public static final String cacheFilename = "blogs.xml";
    /**
     * Used for both the connect and the read timeout, so one request can wait up to 20 seconds per
     * phase.
     */
    public static final int timeoutSeconds = 20;
    /**
     * When null or empty every post is kept; otherwise only posts whose "categoryid" matches it,
     * ignoring case.
     */
    private String strCategoryID;
    private Tracker myTracker = null;
    /**
     * Set only by doInBackground just before parseXML runs, so only a fresh download updates
     * "OWNER_LINKS_LABEL"; parseXML clears it again when it completes.
     */
    private boolean bRefreshing = false;

    public RetrieveBlogsXML(Activity activity) {
        this.activity = activity;
    }

    public RetrieveBlogsXML(Activity activity, String strCategoryID) {
        this.activity = activity;
        this.strCategoryID = strCategoryID;
    }

    @Override
    protected List<Map<String, String>> doInBackground(String... strings) {
        // The activity is needed for preferences and the cache file, so without it there is
        // nothing to do.
        if (activity == null) {
            return null;
        }

        String url = strings[0];

        // An empty or missing argument falls back to the stored feed URL; if that is also unset
        // the task ends with null below.
        if (url == null || url.equalsIgnoreCase("")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

            url = settings.getString("URL_GETBLOGS", "");
        }

        Log.v(this.getClass().getSimpleName(), "Blogs RSS URL:"+url);

        if (url.equalsIgnoreCase("")) {
            return null;
        }

        BufferedReader reader = null;
        List<Map<String, String>> listBlogs = null;
        FileOutputStream fos = null;
        InputStream is = null;

        StringBuilder sb = new StringBuilder();

        try {
            URL theURL = new URL(url);
            URLConnection libraryConnection = theURL.openConnection();
            // TimeUnit turns 20 seconds into 20000 milliseconds, which fits the int the connection
            // expects.
            libraryConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
            libraryConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));

            is = libraryConnection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            while((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets a newline back; the parser sees
                // the same line structure as the server sent.
                sb.append(line).append("\n");
            }

            reader.close();

            String result = sb.toString();

            if (activity != null) {
                // MODE_PRIVATE replaces any earlier cache file, and the write happens before
                // parsing, so even a feed that fails to parse is cached.
                fos = activity.openFileOutput(cacheFilename, Context.MODE_PRIVATE);
                fos.write(result.getBytes());

                fos.close();
                // Marks this parse as coming from a live download so parseXML also stores the
                // links label.
                bRefreshing = true;

                listBlogs = parseXML(result);
            }
        } catch(OutOfMemoryError e) {
            Log.e(this.getClass().getSimpleName(), "OutofMemoryError");

            e.printStackTrace();
        } catch(Exception e1) {
            e1.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (fos != null) {
                    fos.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        return listBlogs;
    }

    @Override
    protected void onPostExecute(List<Map<String, String>> blogs) {
        // Runs on the UI thread; with no delegate the result is dropped.
        if (delegate != null) {
            delegate.finishedBlogsXML(blogs);
        }
    }

    /**
     * The only constructor that sets a delegate and tracker, so it is the one whose result reaches
     * a caller and can trigger the analytics switch.
     */
    public RetrieveBlogsXML(Activity activity, RetrieveBlogsXMLDelegate delegate, Tracker tracker, String categoryID) {
        this.activity = activity;
        this.strCategoryID = categoryID;
        this.delegate = delegate;
        this.myTracker = tracker;
    }

    /**
     * Needs a non-null activity, since it reads and writes its default shared preferences without
     * checking; it can also be called directly on cached XML, in which case the links label is
     * left unchanged.
     */
    public List<Map<String, String>> parseXML(String xml) throws XmlPullParserException, IOException {
        List<Map<String, String>> blogList = null;
        Map<String, String> blogDetail = null;
        Map<String, String> blogOwner = null;
        String key = "";
        String nextKey = "";

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xpp.setInput(new StringReader(xml));
        int eventType = xpp.getEventType();
        int latestID = 0;

        String owner_ga = "";
        // key always holds the tag name of the previous event, and nextKey that of the current
        // one, which is null for text; so for <title>Foo</title>, the START_TAG sets key to
        // "title" and the following TEXT event stores "title" -> "Foo".
        while (eventType != XmlPullParser.END_DOCUMENT) {
            nextKey = xpp.getName();

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT: {
                    blogList = new ArrayList<Map<String, String>>();

                    blogOwner = new HashMap<String, String>();
                    break;
                }
                case XmlPullParser.START_TAG: {
                    // Attributes are stored as "tag:attribute"; for example <photosheader
                    // lastupdate="x"> gives the owner map "photosheader:lastupdate" -> "x".
                    // Attributes on the item tag itself go to the owner map, because the post map
                    // is only created after this loop.
                    if (blogDetail != null) {
                        for (int a = 0; a < xpp.getAttributeCount(); a++) {
                            String attrName = xpp.getAttributeName(a);
                            String attrVal = xpp.getAttributeValue(null, attrName);

                            blogDetail.put(nextKey + ":" + attrName, attrVal);
                        }
                    } else {
                        for (int a = 0; a < xpp.getAttributeCount(); a++) {
                            String attrName = xpp.getAttributeName(a);
                            String attrVal = xpp.getAttributeValue(null, attrName);

                            if (blogOwner != null) {
                                blogOwner.put(nextKey + ":" + attrName, attrVal);
                            }
                        }
                    }

                    // A nested item tag does not start a new post; the open one keeps collecting
                    // until an item end tag closes it.
                    if (nextKey.equalsIgnoreCase("item")) {
                        if (blogDetail == null) {
                            blogDetail = new HashMap<String, String>();
                        }
                    }

                    break;
                }
                case XmlPullParser.END_TAG: {
                    if (nextKey.equalsIgnoreCase("item")) {
                        if (blogDetail != null) {
                            // Posts without a non-empty title are discarded but still reset below,
                            // so their fields do not carry into the next item.
                            String title = blogDetail.get("title");

                            if (blogList != null && title != null && !title.equalsIgnoreCase("")) {
                                // latestID comes from the first titled post with a "blogid",
                                // before the category filter, so a post that is filtered out can
                                // still set it.
                                if (latestID == 0) {
                                    String storedLatestID = blogDetail.get("blogid");

                                    if (storedLatestID != null) {
                                        latestID = Integer.parseInt(storedLatestID);
                                    }
                                }

                                String postCategoryID = blogDetail.get("categoryid");

                                // The comparison ignores case, and a post without "categoryid" is
                                // dropped whenever a filter is set.
                                if (strCategoryID == null || strCategoryID.equalsIgnoreCase("") || strCategoryID.equalsIgnoreCase(postCategoryID)) {
                                    blogList.add(blogDetail);
                                }
                            }

                            // Cleared for every closed item, so following text goes back to the
                            // owner map until the next item starts.
                            blogDetail = null;
                        }
                    }

                    break;
                }
                case XmlPullParser.TEXT: {
                    // Inside a post a later value for the same tag overwrites an earlier one, and
                    // nested tags are stored flat under their own name.
                    if (key != null && blogDetail != null && !xpp.isWhitespace()) {
                        blogDetail.put(key, xpp.getText());
                    }

                    // Text outside any item belongs to the blog owner; keep the first value seen
                    if (blogDetail == null && blogOwner != null && blogOwner.get(key) == null) {
                        try {
                            if (!xpp.isWhitespace()) {
                                blogOwner.put(key, xpp.getText());
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    break;
                }
            }

            eventType = xpp.next();
            key = nextKey;
        }

        // START_DOCUMENT is the parser's first event and creates this map, so this return covers
        // only a parser that skipped it.
        if (blogOwner == null) {
            return null;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored analytics id is read before the editor overwrites it, so the check near the
        // end compares the new value with the previous one.
        owner_ga = settings.getString("OWNER_GA", "");
        SharedPreferences.Editor ed = settings.edit();

        // Each owner field is copied under a fixed preference name; fields absent from the feed
        // are written as null.
        ed.putString("BLOG_TITLE", blogOwner.get("title"));
        ed.putString("OWNER_DESCRIPTION", blogOwner.get("description"));

        ed.putString("OWNER_EMAIL", blogOwner.get("email"));

        ed.putString("OWNER_SITE", blogOwner.get("website"));
        ed.putString("OWNER_TWITTER", blogOwner.get("twitter"));
        ed.putString("OWNER_FACEBOOK", blogOwner.get("facebook"));
        ed.putString("OWNER_YOUTUBE", blogOwner.get("youtube"));
        ed.putString("OWNER_INSTAGRAM", blogOwner.get("instagram"));
        ed.putString("OWNER_BLOGTALK", blogOwner.get("blogtalkradio"));
        ed.putString("OWNER_SOUNDCLOUD", blogOwner.get("soundcloud"));
        ed.putString("OWNER_MUSICFEED", blogOwner.get("musicfeed"));
        ed.putString("OWNER_MIXCLOUD", blogOwner.get("mixcloud"));
        ed.putString("OWNER_AUDIOSOURCE", blogOwner.get("audiosource"));
        ed.putString("OWNER_VIMEO", blogOwner.get("vimeo"));
        ed.putString("OWNER_FLICKR", blogOwner.get("flickr"));

        ed.putString("OWNER_AUDIOSTREAM", blogOwner.get("audiostream"));
        ed.putString("OWNER_AUDIOSTREAMNAME", blogOwner.get("audiostreamname"));

        ed.putString("OWNER_PLAYLISTID", blogOwner.get("playlistid"));

        ed.putString("AdPublisherID", blogOwner.get("apublisherid"));

        ed.putString("OWNER_PRIMARYCOLOR", blogOwner.get("primarycolor"));
        ed.putString("OWNER_SECCOLOR", blogOwner.get("seccolor"));

        ed.putString("OWNER_PHONE", blogOwner.get("phonenum"));
        ed.putString("OWNER_TEXT", blogOwner.get("textnum"));

        ed.putString("OWNER_BBWORLD", blogOwner.get("bbworld"));
        ed.putString("OWNER_AMAZON", blogOwner.get("amazon"));
        ed.putString("OWNER_PACKAGE", blogOwner.get("package"));
        ed.putString("OWNER_HOME_MENU_URL", blogOwner.get("homemenu"));
        ed.putString("OWNER_HOME_MENU_TEXT", blogOwner.get("homemenutext"));

        ed.putString("OWNER_GA", blogOwner.get("ga"));

        ed.putString("OWNER_AUDIOMACK", blogOwner.get("audiomack"));

        ed.putString("OWNER_PERISCOPE", blogOwner.get("periscope"));

        ed.putString("OWNER_VIDEO_STREAM_NAME", blogOwner.get("videostreamname"));
        ed.putString("OWNER_VIDEO_STREAM_LINK", blogOwner.get("videostreamlink"));
        ed.putString("OWNER_VIDEO_STREAM_EMBED", blogOwner.get("videostreamembed"));

        ed.putString("OWNER_CONTACT_LABEL", blogOwner.get("contactlabel"));

        ed.putString("OWNER_LIVE_EVENT", blogOwner.get("liveevent"));

        ed.putString("OWNER_SURVEY", blogOwner.get("surveymonkey"));
        ed.putString("OWNER_SURVEY_TEXT", blogOwner.get("surveytext"));

        ed.putString("OWNER_ANDROID_AUTO", blogOwner.get("androidauto"));

        // The survey values are stored under two names each, so both key sets stay in step.
        ed.putString("SURVEY_MONKEY", blogOwner.get("surveymonkey"));
        ed.putString("SURVEY_TEXT", blogOwner.get("surveytext"));
        ed.putString("UPDATE_SONG_IMAGE", blogOwner.get("updatesongimage"));

        ed.putString("OWNER_SPOTIFY", blogOwner.get("spotify"));
        ed.putString("OWNER_SPOTIFY_TEXT", blogOwner.get("spotifytext"));

        ed.putString("OWNER_SONG_REQUESTS", blogOwner.get("songrequests"));
        ed.putString("OWNER_MERCHANT_NAME", blogOwner.get("merchantname"));
        ed.putString("OWNER_MERCHANT_KEY", blogOwner.get("merchantkey"));

        // Stays 0 when no titled post carried a "blogid".
        ed.putLong("LATEST_BLOG_ID", latestID);

        if (bRefreshing) {
            ed.putString("OWNER_LINKS_LABEL", blogOwner.get("linkslabel"));
        }

        // apply() commits the edits in memory and writes to disk asynchronously, so the values are
        // readable right away.
        ed.apply();

        if (activity != null) {
            final Activity imActivity = activity;
            final String primaryColor = blogOwner.get("primarycolor");
            final String secColor = blogOwner.get("seccolor");

            // Header colours and option menus belong to the UI thread; the simple class name
            // decides which cast is made, so other activities are left untouched.
            imActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Refresh the menu in nav bar
                        if (imActivity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")) {
                            ((MainActivity)imActivity).setHeaderColor(primaryColor, secColor);
                            ((MainActivity)imActivity).supportInvalidateOptionsMenu();
                        }

                        if (imActivity.getClass().getSimpleName().equalsIgnoreCase("BlogsActivity")) {
                            ((BlogsActivity)imActivity).supportInvalidateOptionsMenu();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // PHOTOS
        String photosHeaderDate = blogOwner.get("photosheader:lastupdate");

        // The photo, video and radio values are only set when present, so an absent value keeps
        // what FeedAccount already held.
        if (photosHeaderDate != null) {
            com.lorrolor.photo.FeedAccount.setHeaderDate(photosHeaderDate);
        }

        String photosHeaderURL = blogOwner.get("photosheader");

        if (photosHeaderURL != null) {
            com.lorrolor.photo.FeedAccount.setHeaderURL(photosHeaderURL);
        }

        // VIDEOS
        String videosHeaderDate = blogOwner.get("videosheader:lastupdate");

        if (videosHeaderDate != null) {
            com.lorrolor.video.FeedAccount.setHeaderDate(videosHeaderDate);
        }

        String videosHeaderURL = blogOwner.get("videosheader");

        if (videosHeaderURL != null) {
            com.lorrolor.video.FeedAccount.setHeaderURL(videosHeaderURL);
        }

        // RADIO
        String radioHeaderDate = blogOwner.get("radiophoto:lastupdate");

        if (radioHeaderDate != null) {
            com.lorrolor.radio.FeedAccount.setHeaderDate(radioHeaderDate);
        }

        String radioHeaderURL = blogOwner.get("radiophoto");

        if (radioHeaderURL != null) {
            com.lorrolor.radio.FeedAccount.setHeaderURL(radioHeaderURL);
        }

        // MUSIC
        com.lorrolor.music.FeedAccount.setHeaderDate(blogOwner.get("musicheader:lastupdate"));
        // Unlike the sections above, music values are set even when the feed lacks them, passing
        // null through.
        com.lorrolor.music.FeedAccount.setHeaderURL(blogOwner.get("musicheader"));

        // Only tasks built with a tracker can switch analytics.
        if (myTracker != null) {
            String curr_ga = blogOwner.get("ga");

            // An absent id is treated as empty, so it matches the "" default read from preferences
            // and causes no switch.
            if (curr_ga == null) {
                curr_ga = "";
            }

            Log.i(this.getClass().getSimpleName(), "Google Analytics: Previous - " + owner_ga + " / Current - " + curr_ga);

            // For example, a stored "" and a feed id "X" differ, so the default tracker is cleared
            // and rebuilt, and one screen view named after the app is sent on the new one.
            if (!curr_ga.equalsIgnoreCase(owner_ga)) {
                AnalyticsApplication application = null;

                if (activity != null) {
                    application = (AnalyticsApplication) activity.getApplication();

                    application.clearDefaultTracker();

                    myTracker = application.getDefaultTracker();
                    myTracker.setScreenName(activity.getResources().getString(R.string.app_name));
                    myTracker.send(new HitBuilders.ScreenViewBuilder().build());
                }
            }
        }

        // Reset so a later direct call, for instance on cached XML, does not count as a refresh.
        bRefreshing = false;

        return blogList;
    }

}
