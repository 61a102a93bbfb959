/*
 * Downloads one track from the URL given as the first execute argument into the public Downloads
 * folder, under a subfolder named after the app package, as an .mp3. The file is named after the
 * item selected in the FeedAccount singleton. When the current screen shows album art, it also
 * saves that image as a .jpg in app-private storage and sends an analytics event. After a success
 * it records the track id in the SQLite Downloads table and removes it from DownloadsQueue.
 * doInBackground sets the downloadId field and onPostExecute reads it, which AsyncTask orders for
 * us. The delegate is told to show progress in the constructor and to hide it, with an icon, when
 * the task ends.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The result is true only when the whole body was copied to disk and the analytics hit was sent,
 * and false on any exception along the way.
 */
public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Used for resources, view lookup, storage paths, the database and posting toasts to the UI
     * thread.
     */
    private Activity activity;
    private DownloadFileTaskDelegate delegate;
    /**
     * Set during doInBackground and read in onPostExecute, where it is the database key whether or
     * not it also became the file name.
     */
    private String downloadId;

    /**
     * Taken from the application in the constructor, so the app's Application class must be an
     * AnalyticsApplication or the cast fails.
     */
    private Tracker myTracker;

    public interface DownloadFileTaskDelegate  {
        /**
         * When state is true the constructor passes 0 for resId; when false, resId is the drawable
         * to show in place of the progress indicator.
         */
        void toggleDownloadProgress(boolean state, int resId); // state: false->hide, true->show
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        try {
            Boolean ret = false;

            // Only the first argument is read; calling execute with no arguments throws out of
            // bounds, which the outer catch turns into a failure toast and false.
            String songUrl = strings[0];

            InputStream in = null;
            OutputStream out = null;

            // Gives a path like <external storage>/Download/<package name>, with no trailing
            // separator.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                    "/" + activity.getPackageName();
            File pathFile = new File(path);
            // The result of mkdirs is ignored, since it is also false when the folder already
            // exists; a folder that really could not be made surfaces later as an IOException from
            // FileOutputStream.
            pathFile.mkdirs();
            Log.i(getClass().getSimpleName(), "Download Path: " + path);

            // The selection index picks the feed item, and the account type below decides which
            // list it indexes.
            int trackIndex = FeedAccount.getInstance().getSelectionIndex();
            String trackName = "";

            // Every branch sets trackName and downloadId; optString yields an empty string for a
            // missing key rather than null.
            switch(FeedAccount.getInstance().getAcctType()) {
                case AT_MUSICFEED:
                case AT_BLOGTALK:
                    trackName = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(trackIndex).get("title");
                    downloadId = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(trackIndex).get("guid");
                    break;
                case AT_MUSICFEED2:
                    trackName = FeedAccount.getInstance().getFeedItems2().get(trackIndex).get("title");
                    downloadId = FeedAccount.getInstance().getFeedItems2().get(trackIndex).get("guid");
                    break;
                case AT_AUDIOMACK:
                    trackName = FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex).optString("id");
                    // For entries that hold a "tracks" array, getTrackIndex() is 1-based and the
                    // chosen track's song_id replaces the entry id. For example, with 3 tracks and
                    // track index 3, the check 3 >= 3 passes and element 2 is read.
                    if (FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex).has("tracks"))
                        if (FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex())
                            if (FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex() - 1).has("song_id"))
                                downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex() - 1).optString("song_id");
                    break;
                case AT_AUDIOMACK2:
                    trackName = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex).optString("id");
                    if (FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex).has("tracks"))
                        if (FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex())
                            if (FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex() - 1).has("song_id"))
                                downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex() - 1).optString("song_id");
                    break;
                case AT_AUDIOMACK3:
                    trackName = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex).optString("id");
                    if (FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex).has("tracks"))
                        if (FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex())
                            if (FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex() - 1).has("song_id"))
                                downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex() - 1).optString("song_id");
                    break;
                case AT_AUDIOMACK4:
                    trackName = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex).optString("id");
                    if (FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex).has("tracks"))
                        if (FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex())
                            if (FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex() - 1).has("song_id"))
                                downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex() - 1).optString("song_id");
                    break;
                case AT_AUDIOMACK5:
                    trackName = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex).optString("id");
                    if (FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex).has("tracks"))
                        if (FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex())
                            if (FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex() - 1).has("song_id"))
                                downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex() - 1).optString("song_id");
                    break;
                case AT_AUDIOMACK_DICT:
                    trackName = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex).optString("id");
                    if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex).has("tracks"))
                        if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex())
                            if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex() - 1).has("song_id"))
                                downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex() - 1).optString("song_id");
                    break;
                default:
                    // Every account type without its own case reads from the getScTrackArray list
                    // and has no nested track lookup.
                    trackName = FeedAccount.getInstance().getScTrackArray().optJSONObject(trackIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getScTrackArray().optJSONObject(trackIndex).optString("id");
                    break;
            }

            String downloadFileName;

            // When allowSaved is "Y", the file is named by id, so file and database row share the
            // same key; otherwise the title is used.
            if (activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")) {
                downloadFileName = downloadId;
            } else {
                // a title may hold characters a file name can't
                downloadFileName = (trackName == null || trackName.length() == 0) ? "track_" + trackIndex : trackName.replaceAll("[\\\\/:*?\"<>|]", "_");
            }

            // An existing file with the same name is truncated and overwritten by the
            // FileOutputStream below.
            File newFile = new File(pathFile, downloadFileName + ".mp3");

            in = new BufferedInputStream(new URL(songUrl).openStream());

            try {
                // Canonical paths resolve "..", so a name such as "../x" resolves outside the
                // folder; it is then refused with an IOException, which ends in a failure toast
                // and false.
                String basePath = pathFile.getCanonicalPath() + File.separator;
                if (!newFile.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Invalid download file name: " + downloadFileName);
                }

                out = new FileOutputStream(newFile);

                // read returns how many bytes it filled, so writing exactly count bytes keeps a
                // short final chunk from adding stale buffer contents; -1 marks the end of the
                // stream.
                byte[] data = new byte[8192];
                int count;

                while((count = in.read(data)) != -1) {
                    out.write(data, 0, count);
                }

                // Artwork is saved only when the current layout has this view and it holds a
                // drawable; the drawable must be a BitmapDrawable for the cast below.
                if (activity.findViewById(R.id.albumImageView) != null) {

                    BitmapDrawable albumImageBd = null;

                    if (((albumImageBd = (BitmapDrawable)((ImageView)activity.findViewById(R.id.albumImageView)).getDrawable())) != null) {
                        Bitmap albumImageBitmap = albumImageBd.getBitmap();
                        // getFileStreamPath points into the app's private files folder, so the
                        // artwork pairs with the mp3 only by its base name.
                        File artworkFile = activity.getFileStreamPath(downloadFileName + ".jpg");

                        if (artworkFile.exists()) {
                            artworkFile.delete();
                        }

                        FileOutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(artworkFile);
                            // Quality 100 is the top JPEG setting. Errors while writing the
                            // artwork are only printed and do not affect the download result.
                            albumImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                Log.v(getClass().getSimpleName(), "Track Event: Download Song, " + downloadFileName);

                // The event is grouped under the app name and labelled with the file name, so
                // tracking uses the id or the cleaned title, as chosen above.
                myTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(activity.getResources().getString(R.string.app_name))
                        .setAction("Download Song")
                        .setLabel(downloadFileName)
                        .build());

                // Reached only after the full copy and the analytics send, because any exception
                // before this point skips it.
                ret = true;
            }
            catch(IOException e) {
                // A toast must be shown from the UI thread, and doInBackground runs on a worker
                // thread, hence runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            catch(Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            finally {
                // out is still null when the path check failed before opening it; in is always
                // open here. An IOException from either close goes to the outer catch, so the
                // method returns false.
                if (out != null) {
                    out.close();
                }
                in.close();
            }

            return ret;
        }
        catch(IOException e) {
            // The outer catches cover failures before the inner try, such as a missing feed item,
            // an out-of-range index or a URL that cannot be opened.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch(Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                }
            });
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // doInBackground only returns true or false, never null, so unboxing here cannot throw.
        if (success) {
            SQLiteDatabase mydb = null;
            try {
                // The database name comes from a string resource, and both tables are created if
                // missing, so this works on the very first download.
                mydb = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
                mydb.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
                mydb.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");
                // downloadId is the primary key, so downloading the same track again replaces its
                // row rather than adding a duplicate; the bound parameter keeps the id out of the
                // SQL text.
                String sql = "INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?);";
                Log.i(getClass().getSimpleName(), "SQL: " + sql);
                mydb.execSQL(sql, new Object[]{downloadId});
                // Removes the same id from DownloadsQueue; if no row matches, the delete does
                // nothing.
                sql = "DELETE FROM DownloadsQueue WHERE downloadId = ?;";
                Log.i(getClass().getSimpleName(), "SQL: " + sql);
                mydb.execSQL(sql, new Object[]{downloadId});
            } catch (SQLException s) {
                s.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mydb != null)
                    mydb.close();
            }
            // Success hands the delegate the trash drawable, while failure hands it the download
            // drawable; both hide the progress indicator.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();
                    if (delegate != null) {
                        delegate.toggleDownloadProgress(false, R.drawable.trash_default);
                    }
                }
            });
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                    if (delegate != null) {
                        delegate.toggleDownloadProgress(false, R.drawable.download_default);
                    }
                }
            });
        }
    }

    /**
     * The delegate is told to show progress right away, on the thread that builds the task and
     * before execute is called; 0 means no drawable is passed.
     */
    public DownloadFileTask(Activity activity, DownloadFileTaskDelegate delegate) {
        myTracker = ((AnalyticsApplication) activity.getApplication()).getDefaultTracker();
        this.activity = activity;
        this.delegate = delegate;
        if (this.delegate != null) {
            this.delegate.toggleDownloadProgress(true, 0);
        }
    }
}
