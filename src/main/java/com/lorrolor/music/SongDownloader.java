package com.lorrolor.music;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

/**
 * Adds songs to the DownloadsQueue table and makes sure the download service is running.
 */
public class SongDownloader {
	
	private Activity activity;
	
	public SongDownloader(Activity activity)
	{
		this.activity = activity;
	}
	
	public void queueDownload(JSONObject aJsonObj)
	{
		if(activity == null || aJsonObj == null)
			return;
		
		SQLiteDatabase mydb = null;
		try {

			// Create Database
			mydb = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			mydb.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");
			
			//Save Add to Queue
			String SQL = "";
			String downloadKey = "";
			
			if(aJsonObj.has("tracks")) {
				// An album (one with "tracks") queues each of its songs from Songs that is not yet
				// in Downloads. This needs both tables to exist; otherwise the SQLException is
				// caught and nothing is queued.
				SQL = "INSERT OR REPLACE INTO DownloadsQueue(downloadId) select songId as downloadId from Songs where (trackId = ?) and (songId NOT IN (select downloadId from Downloads))";
				downloadKey = aJsonObj.getString("id");
			} else if (aJsonObj.has("song_id")) {
				// A single item is keyed by song_id when present, else by id. Re-queuing the same
				// key leaves one row.
				SQL = "INSERT OR REPLACE INTO DownloadsQueue(downloadId) VALUES(?);";
				downloadKey = aJsonObj.getString("song_id");
			} else {
				SQL = "INSERT OR REPLACE INTO DownloadsQueue(downloadId) VALUES(?);";
				downloadKey = aJsonObj.getString("id");
			}
			
								
			Log.i(getClass().getSimpleName(), "SQL Insert: " +SQL);
			mydb.execSQL(SQL, new Object[]{downloadKey});
						
			//Google Analytics Event
			if (aJsonObj.has("title"))
			{
				Log.v(this.getClass().getSimpleName(), "Track Event: Download Song, " +aJsonObj.getString("title"));
				Tracker t = ((AnalyticsApplication) this.activity.getApplication()).getDefaultTracker();
	            t.send(new HitBuilders.EventBuilder()
                	.setCategory(this.activity.getResources().getString(R.string.app_name))
                	.setAction("Download Song")
                	.setLabel(aJsonObj.getString("title"))
                	.build());
		    }

			
		} catch (SQLException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(mydb != null){
				mydb.close();
			}
		}
		
		//Begin Downloading
		if(!isMyServiceRunning(SongDownloaderService.class))
		{			
			Intent serviceIntent = new Intent(activity, SongDownloaderService.class);
			activity.startService(serviceIntent);
		}
	}

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list, and a match is by fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
