package com.lorrolor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Polls a URL on a timer for the latest blog id and posts a notification when it exceeds the value
 * stored under "LATEST_BLOG_ID".
 */
public class PushService extends Service {

    private NotificationManager mNotificationManager;
    private Timer timer = new Timer();
    private SharedPreferences mPreferences;
    private long UPDATE_INTERVAL = 0L;
    private long LATEST_BLOGID = 0L;

    private String URL_LATEST_BLOGID_g;
    private String URL_BLOG_DETAILS_g;
    private String OWNER_USERID;
    private String OWNER_USERNAME;

    /**
     * Kept only in memory, so a recreated service may notify once more for the same id.
     */
    private int iBlogIDNotified = 0;

    public PushService() { }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mNotificationManager = (NotificationManager) this.getSystemService(
                NOTIFICATION_SERVICE);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        OWNER_USERID = this.getResources().getString(R.string.userid);
        OWNER_USERNAME = this.getResources().getString(R.string.username);

        // ******************************************************************************
        // Creating URLs for the latest blog id and the blog details - these services
        // must exist to support push notifications
        // ******************************************************************************
        URL_LATEST_BLOGID_g = this.getResources().getString(R.string.url_latest_blogid);
        URL_BLOG_DETAILS_g = this.getResources().getString(R.string.url_latest_blogdetails);

        // An empty URL in resources stops the service before anything is scheduled.
        if(URL_LATEST_BLOGID_g.equals("") || URL_BLOG_DETAILS_g.equals(""))
        {
            // Stop the service
            stopSelf();
            return;
        }

        // The base URLs must already carry a query, since the parameters are appended with "&".
        // For example, "...?a=1" becomes "...?a=1&id=7&username=u".
        URL_LATEST_BLOGID_g += "&id=" + OWNER_USERID + "&username=" + OWNER_USERNAME;
        URL_BLOG_DETAILS_g += "&id=" + OWNER_USERID + "&username=" + OWNER_USERNAME;

        Log.i(this.getClass().getSimpleName(), "PushService Created");
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(this.getClass().getSimpleName(), "PushService Starting");

        // Get the update interval.
        UPDATE_INTERVAL =
                Long.parseLong(
                        mPreferences.getString("PREF_REFRESH_CONTENT", "24"))
                        * 1000 * 60 * 60; // hours
        Log.i(this.getClass().getSimpleName(), "Update Interval = " + UPDATE_INTERVAL);

        // Check whether the update interval is greater than 0.
        if (UPDATE_INTERVAL > 0) {
            // Poll for updates.
            pollForUpdates();
            // The Android system can restart the service if it kills it
            // due to low memory. For this reason, we return
            // START_STICKY
            return Service.START_STICKY;

        } else {
            // Otherwise, stop the service.
            stopSelf();
            // Do not restart the service after it is killed.
            return Service.START_NOT_STICKY;
        }
    }

    private void pollForUpdates() {

        // A start while polling replaces the running poll instead of adding another
        timer.cancel();
        // A cancelled Timer cannot schedule again, so a new one is required.
        timer = new Timer();
        // The first run is immediate, and every run is on the Timer's own thread, so the blocking
        // HTTP calls stay off the main thread.
        timer.scheduleAtFixedRate(new TimerTask() {

            public void run() {

                // ******************************************************************************
                // Get the latest posts from a WebService
                // ******************************************************************************
                String aPostInfo, responseTxt1, responseTxt2, blogid = "";
                String strTickerText, strTitleText, strStatusText = "";
                int iLatestBlogID = 0;

                aPostInfo = URL_LATEST_BLOGID_g;

                // ******************************************************************************
                // Send the Http Request
                // ******************************************************************************
                responseTxt1 = sendRequest(aPostInfo).trim();

                // Only a blog id (an int) is taken; any other answer waits for the next poll
                if (responseTxt1.matches("\\d{1,9}")) {
                    // At most nine digits, so parseInt cannot overflow an int.
                    iLatestBlogID = Integer.parseInt(responseTxt1);
                    // Getting previously stored version from Shared Preferences
                    LATEST_BLOGID = mPreferences.getLong("LATEST_BLOG_ID", 0);

                    // Checking to see if the Online LATEST_BLOGID is greater than the locally
                    // stored value. If so we have an update.
                    // And, check to make sure we did not already notify the user of this update
                    // for LATEST_BLOGID
                    if (iLatestBlogID > LATEST_BLOGID && iLatestBlogID != iBlogIDNotified) {
                        responseTxt2 = sendRequest(URL_BLOG_DETAILS_g + "&blogid=" + iLatestBlogID);

                        // Expects "title;;;text". Any other number of parts, including one from an
                        // empty or failed response, falls back to the app name and a fixed text.
                        String[] aresults = responseTxt2.split(";;;");

                        if (aresults.length == 2) {
                            strTickerText = aresults[0];
                            strTitleText = aresults[0];
                            strStatusText = aresults[1];
                        } else {
                            strTickerText = getResources().getString(R.string.app_name);
                            strTitleText = getResources().getString(R.string.app_name);
                            strStatusText = "New Content Available";
                        }

                        // Announcing that you have a new update. This method will
                        // create the desired notification in the status bar.
                        Boolean bVibrate = false;
                        if ("1".equals(mPreferences.getString("PREF_VIBRATE", "0")))
                            bVibrate = true;

                        Boolean bStatusBar = false;
                        if ("1".equals(mPreferences.getString("PREF_VISUAL_NOTIFY", "0")))
                            bStatusBar = true;

                        // The blog id is the notification id, so notifying again for the same id
                        // replaces the notification instead of adding one.
                        notifyUser(iLatestBlogID, bVibrate, bStatusBar,
                                strTickerText, strTitleText, strStatusText);

                        iBlogIDNotified = iLatestBlogID;

                        Log.i(this.getClass().getSimpleName(), "Notified User = " + iLatestBlogID);
                    }
                }
            }
        }, 0, UPDATE_INTERVAL);

        Log.i(this.getClass().getSimpleName(), "Timer started.");
    }

    // The vibrate and status bar flags are not applied; the notification always uses the default vibration
    public void notifyUser(int notificationId, boolean vibrate, boolean statusBar, String tickerText,
                           String titleText, String statusText)
    {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        // Android 12 and above require a mutability flag. Request code 0 makes every notification
        // share this one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this)
                .setTicker(tickerText)
                .setSmallIcon(icon)
                .setWhen(when)
                .setContentTitle(titleText)
                .setContentText(statusText)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .build();
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Returns the body of a GET, or "" on any failure. BasicResponseHandler throws for status 300
     * and above, so error responses also give "".
     */
    private String sendRequest(String aPostInfo)
    {
        Log.i(this.getClass().getSimpleName(), "Send Request: " + aPostInfo);

        // Creating a Basic Http Response Hander to accept the
        // string response from server
        BasicResponseHandler basicHandler = new BasicResponseHandler();

        // Initializing response string
        String responseTxt = "";

        try {
            // Creating a Default Http Client
            HttpClient client = new DefaultHttpClient();
            responseTxt = client.execute(new HttpGet(aPostInfo), basicHandler);
            client.getConnectionManager().shutdown();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(this.getClass().getSimpleName(), "Response: " + responseTxt);
        return responseTxt;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops future runs. A run already in progress still finishes.
        if (timer != null) {
            timer.cancel();
        }
        Log.i(this.getClass().getSimpleName(), "PushService Destoyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't use the binding mechanism so return null
        return null;
    }
}
