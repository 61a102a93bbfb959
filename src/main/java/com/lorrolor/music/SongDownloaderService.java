package com.lorrolor.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SongDownloaderService extends Service
{
	private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    
    
    private final int MAX_PROCESS_QUEUE = 5;
    private final int QUEUE_SECS_BETWEEN_DOWNLOADS = 10;  // between MAX_PROCESS_QUEUE downloads
    
    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler
    {
        public ServiceHandler(Looper looper)
        {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            // Each pass removes its successful items from DownloadsQueue, so the next pass reads
            // the following batch; with 5 items a full pass waits 4 x 10 s between songs plus 10 s
            // here.
            while(loadPendingSongs() == true)
			{
            	Log.i(this.getClass().getSimpleName(), "SongDownloaderService: Finished Processing Queue.  Pausing " + QUEUE_SECS_BETWEEN_DOWNLOADS + " sesc");
    			//Sleep before processing the next queue
    			try
				{ 
					Thread.sleep(QUEUE_SECS_BETWEEN_DOWNLOADS*1000);
				}
				catch(InterruptedException e)
				{
					// Restores the interrupt flag; later sleep calls on this thread then throw at
					// once and skip their pause.
					Thread.currentThread().interrupt();
				} 
			}
        	Log.i(this.getClass().getSimpleName(), "SongDownloaderService: No more songs in the Queue");
            
            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }
    }
    
    @Override
    public void onCreate()
    {
    	Log.i(this.getClass().getSimpleName(), "SongDownloaderService Created");
    	        
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it background
        // priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("SongDownloaderServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        
        // Get the HandlerThread's Looper and use it for our Handler 
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
    	Log.i(this.getClass().getSimpleName(), "SongDownloaderService Bind");
        // No binding, so return null
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
    	Log.i(this.getClass().getSimpleName(), "SongDownloaderService Unbind");
    	return super.onUnbind(intent);
    }
    
    @Override
    public void onDestroy() 
    {        
    	Log.i(this.getClass().getSimpleName(), "SongDownloaderService Destroyed");
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
    	
        Log.i(this.getClass().getSimpleName(), "SongDownloaderService Started");
    	
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
    	Message msg = mServiceHandler.obtainMessage();
        // Each start queues one message; the handler thread runs them one at a time, so a new
        // start waits until the current loop ends.
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }
    
    
    
    private List<Map<String, String>> pendingSongs;
    private boolean bDownloaded;  // whether this pass downloaded a song
    
    /**
     * Reads up to MAX_PROCESS_QUEUE queued items and downloads them; returns true only if at least
     * one download in this pass succeeded, so an empty queue or a pass where every item fails ends
     * the loop in handleMessage.
     */
    private boolean loadPendingSongs()
	{
		pendingSongs = new ArrayList<Map<String, String>>();
		
		SQLiteDatabase db = null;
		Cursor c = null;
		String sql = "";

		try
		{
			//get a list of items waiting to be downloaded
			db = openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
			db.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");

			// A queued id may be a songId or a trackId: when a Songs row matches, its trackId is
			// used, otherwise the id itself. The inner join skips queue rows with no Tracks row,
			// so those are never read.
			sql = "SELECT DownloadsQueue.downloadId, Tracks.trackId, Tracks.artworkURL " +
                  "FROM DownloadsQueue " +
                  "left join Songs on DownloadsQueue.downloadId = Songs.songId " +
                  "inner join Tracks on Tracks.trackId = ifnull(Songs.trackId, DownloadsQueue.downloadId) " +
                  "LIMIT 0, " + MAX_PROCESS_QUEUE + ";";
            Log.i(getClass().getSimpleName(), "SQL: " + sql);

			c = db.rawQuery(sql, null);

			while(c.moveToNext())
			{
				// Add these values to the hashMap 
                Map<String, String> Map = new HashMap<String, String>();
			    Map.put("downloadId", c.getString(0));
			    Map.put("trackId", c.getString(1));
			    Map.put("artworkURL", c.getString(2));  // artwork url
			    	
			    // add the map to the list
			    pendingSongs.add(Map);
			    
			    Log.i(getClass().getSimpleName(), "Add Song to the Queue: " + c.getString(0));
			}
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(c != null && !c.isClosed()) c.close();
			if(db != null) db.close();
		}
		
		if(pendingSongs.size() == 0)
		{
			// Stops without a startId, unlike the stopSelf(msg.arg1) at the end of handleMessage.
			stopSelf();
			
			return false;
		}
		else
		{
			bDownloaded = false;
			processPendingSong();

            // Go on while songs come down; the ones that failed wait in the queue for the next start
            return bDownloaded;
		}
	}
    
	/**
	 * Downloads the head of pendingSongs, removes it and recurses on the rest, so recursion depth
	 * is at most MAX_PROCESS_QUEUE.
	 */
	private void processPendingSong()
	{		
		Log.i(getClass().getSimpleName(), "Download SongId = " + pendingSongs.get(0));
		
		Map<String,String> tmpHashMap = pendingSongs.get(0);

        // Set only while this item downloads and reset to "" once it is removed from the list.
        CommonFunctions.strCurrentDownload = tmpHashMap.get("downloadId");
		
		String strAMURL = this.getAMStream(tmpHashMap.get("downloadId"));

		if(downloadFile(strAMURL, tmpHashMap) == true)
		{
			processItem(tmpHashMap.get("downloadId"));
			bDownloaded = true;
		}

        pendingSongs.remove(0);

        CommonFunctions.strCurrentDownload = "";  // Dont have a current download
		
		if(pendingSongs.size() > 0)
		{
			Log.i(getClass().getSimpleName(), "Pausing " + QUEUE_SECS_BETWEEN_DOWNLOADS + " sesc");
			
			//Sleep before processing the next song
			try 
			{ 
				Thread.sleep(QUEUE_SECS_BETWEEN_DOWNLOADS*1000);
			} 
			catch(InterruptedException e) 
			{ 
				// Same as in handleMessage: any later pause on this thread is skipped.
				Thread.currentThread().interrupt();
			} 
			
			// recursive
			processPendingSong();
		}
	}
	
	private void processItem(String downloadId)
	{
		//mark the item as downloaded
		SQLiteDatabase db = null;
		
		try
		{
			db = openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

			String sqlItem = "INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?);";
            Log.i(getClass().getSimpleName(), "SQL: " + sqlItem);
			// Recorded as downloaded before it leaves the queue; INSERT OR REPLACE makes a
			// repeated id harmless.
			db.execSQL(sqlItem, new Object[] { downloadId });

			//Remove item from the Queue
			sqlItem = "DELETE FROM DownloadsQueue WHERE downloadId = ?;";
            Log.i(getClass().getSimpleName(), "SQL: " + sqlItem);
			db.execSQL(sqlItem, new Object[] { downloadId });
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(db != null) db.close();
		}
	}
	
	/**
	 * Returns "" when the request fails, which downloadFile treats as a failed download.
	 */
	private String getAMStream(String songId)
	{
		String amURL = "";
		
		try
		{
			Log.i(this.getClass().getSimpleName(), "Retrieving URL from AudioMack for ID: " + songId);
			
			String CLIENT_ID = CommonFunctions.getAPIKey(this, "CLIENT_ID_AM");
			String CLIENT_SECRET = CommonFunctions.getAPIKey(this, "CLIENT_SECRET_AM");
			
	        String AMURL = FeedAccount.getInstance().getAudioMackPlayURL(songId);

			OAuthRequest OAR = new OAuthRequest(AMURL, CLIENT_ID, CLIENT_SECRET, "");
			OAR.setRequestMethod("POST");
			amURL = OAR.sendRequest();

			
			amURL = amURL.replace("\\/", "/");  // unescape slashes
			amURL = amURL.replace("\"", "");  // replace quotes
			Log.i(this.getClass().getSimpleName(), "Streaming URL: " + amURL);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return amURL;
	}
	
	/**
	 * Returns true only when the whole stream was written and both streams closed; a failing close
	 * gives false even after a full save, so the item stays queued.
	 */
	private boolean downloadFile(String URL, Map<String,String> Song)
	{
		if(URL == null || URL.equalsIgnoreCase("") || Song == null) return false;
		
		try
		{
			// Open the song stream
			BufferedInputStream in = new BufferedInputStream(new URL(URL).openStream());
			        
	        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName(); 
	        
	        //Create a new folder if there is not one
	        File packageFile = new File(filePath);
	        packageFile.mkdirs();
	        
	        Log.i(this.getClass().getSimpleName(), "Download Path: " + filePath);
	        
	        // Named by downloadId, so a second download of the same id overwrites the earlier
	        // file.
	        File file = new File(packageFile, Song.get("downloadId") + ".mp3");
	        
	        FileOutputStream fos = null;
	        boolean bSaved = false;
	        try
	        {
	        	fos = new FileOutputStream(file);
		        byte[] buf = new byte[8192];
		        int ByteReadCount = 0;
		        
		        while ((ByteReadCount = in.read(buf)) != -1)
		        {
		        	fos.write(buf, 0, ByteReadCount);
		        }
		        // Set only after the stream reaches its end, so a song cut short by an IOException
		        // is deleted below.
		        bSaved = true;
		        
		        Log.i(this.getClass().getSimpleName(), "File Saved: " + file.getName());
		        
		        //at this point save the album art if part of this service method
		    	if(Song.get("artworkURL") != null && !Song.get("artworkURL").equalsIgnoreCase("") && Song.get("trackId") != null && !Song.get("trackId").equalsIgnoreCase(""))
				{
		    		FileOutputStream fos2 = null;

		    		File thumbFile = this.getFileStreamPath(Song.get("trackId") + ".jpg");
		    		
		    		Log.i(this.getClass().getSimpleName(), "Save Image: " + thumbFile.getName());
					
			        // Get the image if we don't have it
			        if(!thumbFile.exists())
			        {
			        	Log.i(this.getClass().getSimpleName(), "Image isn't there so download it");
			        	
			        	Bitmap bm = BitmapFactory.decodeStream(new URL(Song.get("artworkURL")).openStream());
			        	
				        if(bm != null)
				        {
				        	// Save a thumbnail
					        try
					        {
					        	fos2 = new FileOutputStream(thumbFile);
		        				bm.compress(Bitmap.CompressFormat.JPEG, 100, fos2);
		        				fos2.flush();
					        }
					        catch(Exception e)
					        {
					        	e.printStackTrace();
					        }
					        finally
					        {
					        	try
					        	{
					        		if(fos2 != null) fos2.close();
					        	}
					        	catch(IOException e)
					        	{
					        		e.printStackTrace();
					        	}
					        }
				        }
			        }
			        else
			        {
			        	Log.i(this.getClass().getSimpleName(), "Image already exists");
			        }	        
				}
		    }
	        catch(IOException e)
	        {
	        	e.printStackTrace();
	        	if(!bSaved) file.delete();  // a song cut short is not kept
	        }
	    	finally
	    	{
	    		try
	    		{
	    			if(fos != null) fos.close();
	    			in.close();
	    		}
	    		catch(IOException e)
	    		{
	    			return false;
	    		}
	    	}
						
			return bSaved;
		}
		catch(IOException e)
		{
			return false;
		}
	}
}
