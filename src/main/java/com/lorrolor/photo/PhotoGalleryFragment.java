/*
 * Shows a scrolling list of photo albums, first from XML cached in app storage and then from the
 * network when a remote check asks for it, plus a header image that is replaced when a newer one
 * is announced. onCreateView fills the shared FeedAccount singleton from resources and
 * preferences, shows any saved header bitmap and starts LoadCachedFilesTask. onPageSelected starts
 * RefreshHeaderTask and RefreshIfNeededTask, which may start DownloadAlbumsTask. Parsed album
 * lists reach setAlbums, which stores them in FeedAccount before building a PhotoGalleryRowAdapter
 * that reads them back from there. The listLoaded flag decides whether a failed load shows an
 * error dialog, and a row tap records its index in FeedAccount before PhotoAlbumActivity starts.
 */
package com.lorrolor.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PhotoGalleryFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Private-storage file holding the last downloaded album XML; DownloadAlbumsTask writes it and
	 * LoadCachedFilesTask reads it at startup.
	 */
	private static final String cacheFilename = "gallery.xml";
    /**
     * Read by LoadCachedFilesTask only when the file exists; its items become one extra Instagram
     * album appended to the cached list.
     */
    private static final String instagramCacheFilename = "instagram_gallery.xml";
	/**
	 * Used for both the connect and read timeouts of every URL fetch here, converted to 20000 ms.
	 */
	private static final int timeoutSeconds = 20;
	/**
	 * Filled lazily by the PhotoGalleryRowAdapter constructor; the onCreateView parameter of the
	 * same name shadows this field, so onCreateView does not set it.
	 */
	private LayoutInflater inflater;

	private ProgressBar loadingBar;
    private ListView photoListView;
	private ImageView logoImageView;
    private Tracker myTracker;

    /**
     * True once an album list has been shown, false before a manual refresh or after a failed
     * cached load; setAlbums(null) shows the error dialog only while it is false.
     * LoadCachedFilesTask writes it from its background thread.
     */
    private boolean listLoaded = false;
	/**
	 * Set from a resource in onCreateView; makes each album row draw white text on a black
	 * background.
	 */
	private boolean bDarkTheme = false;
	
	public PhotoGalleryFragment() {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // FeedAccount is filled here before any task below or in onPageSelected reads from it.
        FeedAccount.getInstance().setAID(getResources().getString(R.string.aid));
        FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
        FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        String instagramName = sp.getString("OWNER_INSTAGRAM", "");
        Log.v(getClass().getSimpleName(), "Instagram: " + instagramName);
        FeedAccount.getInstance().setInstagram(instagramName);

        String lastUpdateValue = sp.getString("lastUpdate", null);
        Log.v(getClass().getSimpleName(), "storedLastUpdate: " + lastUpdateValue);
        // A null stored value is passed through as is; the context argument is null here, while
        // parseXML passes a real context after a download.
        FeedAccount.getInstance().setLastUpdate(lastUpdateValue, null);

        // Cache directory path under the app's internal files directory.
        FeedAccount.getInstance().setSaveFileDir(getActivity().getFilesDir().getAbsolutePath() + File.separator + "cache");
        Log.v(getClass().getSimpleName(), "Save File Dir:  " + (getActivity().getFilesDir().getAbsolutePath() + File.separator + "cache"));

		// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.photo_gallery, container, false);		
		// Views are kept in fields because the tasks, refresh and setAlbums update them later.
		this.loadingBar = (ProgressBar)view.findViewById(R.id.listProgressBar); 
		this.photoListView = (ListView)view.findViewById(R.id.listView);
		this.logoImageView = (ImageView)view.findViewById(R.id.logoImageView);
		
		// Check if user is using a theme with a dark background)
		if (this.getResources().getString(R.string.bDarkTheme).equals("Y")) {
			Log.v(getClass().getSimpleName(), "Set Dark Theme");
			this.photoListView.setBackgroundColor(android.graphics.Color.BLACK);
			this.bDarkTheme = true;
		}

        // A swipe gesture calls onRefresh on this fragment.
        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        swipeLayout.setOnRefreshListener(this);
		
		// This file is written by the RefreshHeaderTask download callback, so the last saved
		// header shows at once, before any check for a newer one.
		File file = getActivity().getFileStreamPath("photos_header.jpg");
		FileInputStream fis = null;
		
		if (file.exists()) {
			try {
				fis = getActivity().openFileInput("photos_header.jpg");
				Bitmap bitmap = BitmapFactory.decodeStream(fis);
				
				if (this.logoImageView != null) {
					this.logoImageView.setImageBitmap(bitmap);
				}
			} catch(OutOfMemoryError ex) {
				ex.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		
		// Set up Google Analytics
        this.myTracker = ((AnalyticsApplication)this.getActivity().getApplication()).getDefaultTracker();		
		
		// Shows cached albums if any; when gallery.xml is missing the list stays empty until a
		// download finishes.
		new LoadCachedFilesTask(this).execute();
		
		return view;
	}
	
	// Called when the fragment's child view has been selected/added to the screen. 
	public void onPageSelected() {
		// Needs onCreateView to have run first, since it uses myTracker and the fragment view; the
		// header progress bar it shows is hidden again by RefreshHeaderTask.onPostExecute.
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		
		// Update the action bar title with the TabName (Schedule, Team, etc)
		((BVActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabPhotos));

        if (this.getView() != null) {
            // The header progress bar is looked up inside the parent of the logo image, not in the
            // list layout.
            View actionBarView = (View)this.getView().findViewById(R.id.logoImageView).getParent();
            if (actionBarView != null) {
                ProgressBar pb = (ProgressBar)actionBarView.findViewById(R.id.progressBar);
                if (pb != null) pb.setVisibility(View.VISIBLE);
            }
        }
		
		// The Instagram name is read again so a preference change made since onCreateView takes
		// effect before the tasks run.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        String instagramName = sp.getString("OWNER_INSTAGRAM", "");
        Log.v(getClass().getSimpleName(), "Instagram: " + instagramName);
        FeedAccount.getInstance().setInstagram(instagramName);

		// The two tasks are independent: one handles the header image, the other decides whether
		// the album list is downloaded again.
		new RefreshHeaderTask(this).execute();
		new RefreshIfNeededTask(this).execute();

        // Google Analytics
        this.myTracker.setScreenName(getResources().getString(R.string.app_name));
        // A screen view hit is sent first, then a "Photos" event under the app name category.
        this.myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        this.myTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.app_name))
                .setAction("Photos")
                .setLabel(null)
                .build());
	} 
	
	// This async task refreshes the header image and header date
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {

        /**
         * The argument is not stored; the task reaches the fragment through its enclosing
         * instance.
         */
        public RefreshHeaderTask(PhotoGalleryFragment photoGalleryFragment) {
            super();
        }

        // Use this method to parse the URL arg from the Header
        private String parseHeaderURL(String XML) throws Exception {

            // Returns the first non-whitespace text inside a photosheader element, or null when
            // that element's lastupdate attribute fails shouldUpdateHeader or no such text exists.
            // A photosheader without a lastupdate attribute has its text returned with no date
            // check.
            String photosHeaderURL = null;
            int eventType;
            String tag = "";

            Log.v(getClass().getSimpleName(), "parseHeaderURL");
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(XML));

            eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                // TEXT events have no name, so tag keeps the last element name seen, and text is
                // matched against the element that most recently opened or closed.
                if (parser.getName() != null) {
                    tag = parser.getName();
                }

                switch(eventType) {
                    case XmlPullParser.START_TAG:
                        if (tag.equalsIgnoreCase("photosheader")) {

                            for (int i=0; i<parser.getAttributeCount(); i++) {

                                String tmpAttrName = parser.getAttributeName(i);

                                if (tmpAttrName.equalsIgnoreCase("lastupdate")) {

                                    String tmpValue = parser.getAttributeValue(null, tmpAttrName);

                                    // A ParseException from this date check propagates out as an
                                    // Exception and is caught in doInBackground, which then
                                    // returns null.
                                    if (!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), tmpValue)) {
                                        Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                                        return null;
                                    }
                                }
                            }
                        }
                        break;

                    case XmlPullParser.TEXT:
                        if (tag.equalsIgnoreCase("photosheader")) {

                            if (!parser.isWhitespace()) {
                                Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                                photosHeaderURL = parser.getText();
                                return photosHeaderURL;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                    case XmlPullParser.START_DOCUMENT:
                    default:
                        break;
                }

                eventType = parser.next();
            }

            Log.v(getClass().getSimpleName(), "Reached End of Document so Return");

            return null;
        }

        @Override
        protected String doInBackground(String... arg) {
            // This async task checks the header feed and compares the lastupdate value with what is stored in preferences.
            // If there is a newer header image it returns its URL to onPostExecute.

            Log.v(getClass().getSimpleName(), "Photos sHeaderDate: " + FeedAccount.getHeaderDate());
            Log.v(getClass().getSimpleName(), "Photos sHeaderURL: " + FeedAccount.getHeaderURL());

            String refreshCheckURL, headerURL, tmp = "";
            InputStream is = null;
            InputStreamReader isr = null;
            BufferedReader reader = null;
            FileOutputStream fOut = null;

            // With a stored header date and URL, no network request is made; onRefresh clears the
            // stored date to force the network path below.
            if ((!FeedAccount.getHeaderDate().equalsIgnoreCase("")) && (!FeedAccount.getHeaderURL().equalsIgnoreCase(""))) {
                // Use Stored Values Rather than Opening Connection
                Log.v(getClass().getSimpleName(), "Use Stored Values to check header");
                try {
                    // A date that cannot be parsed is logged and treated as needing no update.
                    if (FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate())) {
                        Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                        return FeedAccount.getHeaderURL();
                    }
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                return null;
            }

            // A null URL ends the task with null, and onPostExecute then only hides the progress
            // bar.
            refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();

            Log.v(getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);

            if (refreshCheckURL == null) {
                // This will stop the task
                return null;
            }

            try {
                URL myFeedUrl = new URL(refreshCheckURL);
                URLConnection urlConnection = myFeedUrl.openConnection();
                urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));

                is = urlConnection.getInputStream();
                isr = new InputStreamReader(is);
                reader = new BufferedReader(isr);
                tmp = "";

                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    // Lines are joined with no separator, so a line break inside text content is
                    // lost.
                    tmp += inputLine;
                }
                reader.close();

                // The raw feed is saved to blogs.xml in private storage, replacing any earlier
                // copy, before it is parsed.
                fOut = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
                fOut.write(tmp.getBytes());
                fOut.close();

                // Parse errors land in the catch below, so any failure returns null.
                headerURL = this.parseHeaderURL(tmp);

                return headerURL;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Closing the InputStreamReader also closes the network stream beneath it.
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException ex) {
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String urlString) {
            // This results from the above process of determining if there is a newer header
            // image available and downloading it if necessary.  The download occurs in
            // the task below (DownloadImageTask).  The urlString result if any is the new
            // image url to be downloaded.
            if (getView()==null) return;

            // Null covers both "no newer header" and any failure; either way the header progress
            // bar is hidden and no download starts.
            if (urlString == null) {
                // This is the dismiss view for the progress bar.
                // everything else failed so time to quit
                View actionBarView = (View)getView().findViewById(R.id.logoImageView).getParent();
                if (actionBarView != null) {
                    ProgressBar pb = (ProgressBar)actionBarView.findViewById(R.id.progressBar);
                    if (pb != null) pb.setVisibility(View.INVISIBLE);
                }
                return;
            }

            // The delegate runs when DownloadImageTask finishes and replaces the saved header, so
            // the next onCreateView shows the new image.
            DownloadImageTask task = new DownloadImageTask((ImageView)getView().findViewById(R.id.logoImageView), new DownloadImageTask.DownloadImageDelegate() {
                @Override
                public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                    // clear the old file
                    File file = getActivity().getFileStreamPath("photos_header.jpg");
                    // The old file is removed before writing, so if opening the output fails no
                    // header file remains for the next startup.
                    if (file.exists()) {
                        file.delete();
                    }

                    // save the newly downloaded file
                    FileOutputStream fos = null;
                    try {
                        fos = getActivity().openFileOutput("photos_header.jpg", Context.MODE_PRIVATE);
                        // Saved as JPEG at quality 100, the highest setting.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // The file is saved even if the view is gone; only the progress bar update is
                    // skipped.
                    if (getView()==null) return;

                    // This is the dismiss view for the progress bar.  The progress bar
                    // disappears once the image is fully downloaded or if the download
                    // fails.
                    View actionBarView = (View)getView().findViewById(R.id.logoImageView).getParent();
                    if (actionBarView != null) {
                        ProgressBar pb = (ProgressBar)actionBarView.findViewById(R.id.progressBar);
                        if (pb != null) pb.setVisibility(View.INVISIBLE);
                    }
                }
            });
            task.execute(urlString);
        }
    }
	
	// Loads the cached gallery and Instagram XML files and shows their albums
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {

		/**
		 * The argument is not stored; the task uses the enclosing fragment directly.
		 */
		public LoadCachedFilesTask(PhotoGalleryFragment photoGalleryFragment) {
			super();
		}

		@Override  
	    protected String doInBackground(String... arg) 
	    { 
	    	try {
                // A missing gallery.xml throws FileNotFoundException, which leaves listLoaded
                // false and posts nothing, so no dialog appears here.
                BufferedReader galleryReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
				StringBuffer regularGalleryData = new StringBuffer();
	        	String inputLine = "";
	        	
	        	while ((inputLine = galleryReader.readLine()) != null){
	        		// A newline is kept after each line here, unlike the network reads that join
	        		// lines without one.
	        		regularGalleryData.append(inputLine + '\n');
	        	}
	            galleryReader.close();

			// Parse returned albums XML
			final List<Album> albumList = parseXML(getActivity(), regularGalleryData.toString(), false);

            // Parse cached Instagram data
            if (getActivity().getFileStreamPath(instagramCacheFilename).exists()) {
            BufferedReader instagramReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(instagramCacheFilename)));
            StringBuffer instagramGalleryData = new StringBuffer();
            inputLine = "";

            while ((inputLine = instagramReader.readLine()) != null){
                instagramGalleryData.append(inputLine + '\n');
            }
            instagramReader.close();

            Album instagramAlbum = parseInstagramXML(instagramGalleryData.toString());
            // The Instagram album is appended after parseXML has sorted the list, so it always
            // ends up in the last row.
            if (instagramAlbum != null) albumList.add(instagramAlbum);
            }

			listLoaded = true;
			
			if (albumList == null) {
				listLoaded = false;
				throw new Exception();
			}

	        // setAlbums touches views, so it is posted to the main thread; this task has no
	        // onPostExecute.
	        new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
	            public void run() {
                    setAlbums(albumList);
	        	}

	        	});
	    	} catch(FileNotFoundException fnfex) {
	    		// No previously downloaded file
	    		Log.v(getClass().getSimpleName(), "File Not Available.");
			listLoaded = false;
	    	} catch(Exception ex) {
	    		ex.printStackTrace();
			listLoaded = false;
	    	}  
			
	     return null;
	    }

	}

    // Downloads the refresh check feed; if it says "1" the albums are downloaded again
	public class RefreshIfNeededTask extends AsyncTask<String, Void, String> {

		/**
		 * Kept so onPostExecute can pass it to DownloadAlbumsTask.
		 */
		private PhotoGalleryFragment fragment;

		public RefreshIfNeededTask(PhotoGalleryFragment fragment) {
			super();

			this.fragment = fragment;
		}

		/**
		 * Returns "1" when no check URL exists, otherwise the fetched text; on a network failure
		 * it returns whatever was read before the error, usually "".
		 */
		@Override
		protected String doInBackground(String... arg) {
			// Returns "1" when there is no refresh check URL, otherwise the downloaded feed text

            Log.v(getClass().getSimpleName(), "PhotoGalleryFragment...RefreshIfNeededTask");

            String refreshCheckURL, tmp = "";
            InputStream is = null;
            InputStreamReader isr = null;
            BufferedReader reader = null;

            refreshCheckURL = FeedAccount.getInstance().refreshCheckURL();

            if (refreshCheckURL == null) {
                return "1";
            }

            try {
                URL myFeedUrl = new URL(refreshCheckURL);
                URLConnection urlConnection = myFeedUrl.openConnection();
                urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));

                is = urlConnection.getInputStream();
                isr = new InputStreamReader(is);
                reader = new BufferedReader(isr);
                tmp = "";

                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    tmp += inputLine;
                }
                reader.close();

                return tmp;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return tmp;
		}

	    @Override
	    protected void onPostExecute(String XML) {
	        if (XML == null) {
	            return;
	        }

	        // Only a feed reading exactly "1" (case-insensitively, lines joined) starts a
	        // download; for example "0" or an empty failed read keeps the cached list and leaves
	        // listLoaded as it was.
	        if (XML.equalsIgnoreCase("1")) {
                // The bar stays visible and the list disabled until setAlbums runs with the
                // download result.
                loadingBar.setVisibility(View.VISIBLE);
                if (photoListView != null) photoListView.setEnabled(false);

                new DownloadAlbumsTask(this.fragment).execute();
	        }
	    }
	}

    // Call this to get an XML file with all of the photo albums from the server
    public class DownloadAlbumsTask extends AsyncTask<String, Void, List<Album>> {

        /**
         * Stored so onPostExecute can hand the result to setAlbums.
         */
        private PhotoGalleryFragment fragment;

        public DownloadAlbumsTask(PhotoGalleryFragment fragment) {
            super();

            this.fragment = fragment;
        }

        @Override
        protected List<Album> doInBackground(String... arg) {
            // A null URL makes the URL constructor throw MalformedURLException, caught below, so
            // the task returns null.
            String defaultAlbumURL = FeedAccount.getInstance().defaultAlbumXMLURL();

            InputStream is = null;
            InputStreamReader isr = null;
            BufferedReader reader = null;
            FileOutputStream fOut = null;

            List<Album> albumList = null;

            try {
                URL myFeedUrl = new URL(defaultAlbumURL);
                URLConnection urlConnection = myFeedUrl.openConnection();
                urlConnection.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
                urlConnection.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));

                is = urlConnection.getInputStream();
                isr = new InputStreamReader(is);
                reader = new BufferedReader(isr);
                String tmp = "";

                String inputLine;
                while ((inputLine = reader.readLine()) != null){
                    tmp += inputLine;
                }
                reader.close();

                // The cache is overwritten before parsing, so a download that later fails to parse
                // still replaces gallery.xml.
                fOut = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
                fOut.write(tmp.getBytes());
                fOut.close();

                // bUpdate true makes parseXML store the current time as the new lastUpdate value.
                albumList = parseXML(getActivity(), tmp, true);
            } catch (FileNotFoundException fnfex) {
                Log.v(getClass().getSimpleName(), "File Not Available.");
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Null on any failure; refresh and onRefresh clear listLoaded first, so a failed
            // manual refresh always shows the dialog, while a failed automatic download does not
            // if a list was already shown.
            return albumList;
        }

        @Override
        protected void onPostExecute(List<Album> albums) {
            this.fragment.setAlbums(albums);
        }
    }

	
	// This method will return a list of PhotoAlbums according to the XML 
	private List<Album> parseXML(Context context, String data, boolean bUpdate) throws XmlPullParserException, IOException {
		
		// Keeps at most one open album and one open photo; PIC elements add photos to the open
		// album, and each closed album has its photos sorted before being added. The whole album
		// list is sorted at the end by Album's natural ordering.
		List<Album> albumList = new ArrayList<Album>();
		int eventType = -1;
		String tag = "";
		
		Album currentAlbum = null;
		Album.Photo currentPhoto = null;
		
		XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = parserFactory.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(data));
		
		eventType = parser.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			
			if (parser.getName() != null) 
				tag = parser.getName();
			
			switch(eventType) {
				// If the tag is <ALBUM> or <PIC>, then create a new album or photo
				case XmlPullParser.START_TAG:
					// A nested ALBUM start is ignored. For example, in <ALBUM a><ALBUM
					// b><PIC/></ALBUM></ALBUM> the PIC joins a, the first end tag closes a, and
					// the second end tag does nothing.
					if ((tag.equalsIgnoreCase("ALBUM")) && (currentAlbum == null)) {
						currentAlbum = new Album();

						// Parse Album attributes (id, name, description, datetime, default image id)
						for (int i=0; i<parser.getAttributeCount(); i++) {
							String tmpAttrName = parser.getAttributeName(i);
							
							if (tmpAttrName.equalsIgnoreCase("albumid")) {
								// The value is fetched by the name just read, so an attribute
								// matches in any case, such as AlbumID or ALBUMID.
								currentAlbum.albumID = parser.getAttributeValue(null, tmpAttrName);
							} else if (tmpAttrName.equalsIgnoreCase("albumname")) {
								currentAlbum.albumName = parser.getAttributeValue(null, tmpAttrName);
							} else if (tmpAttrName.equalsIgnoreCase("description")) {
								currentAlbum.albumDesc = parser.getAttributeValue(null, tmpAttrName);
							} else if (tmpAttrName.equalsIgnoreCase("datetime")) {
								currentAlbum.albumDateTime = parser.getAttributeValue(null, tmpAttrName);
							} else if (tmpAttrName.equalsIgnoreCase("defaultpictureid")) {
								currentAlbum.albumDefaultImageID = parser.getAttributeValue(null, tmpAttrName);
							}
						}
					} else if ((tag.equalsIgnoreCase("PIC")) && (currentPhoto == null)) {
						currentPhoto = new Album.Photo();
						
						// Parse PIC attributes (id, url, Dir, datetime)
						for (int i=0; i<parser.getAttributeCount(); i++) {
							String tmpAttrName = parser.getAttributeName(i);
							
							if (tmpAttrName.equalsIgnoreCase("dir")) {
								currentPhoto.photoDir = parser.getAttributeValue(null, tmpAttrName);
							} else if (tmpAttrName.equalsIgnoreCase("pictureid")) {
								currentPhoto.photoID = parser.getAttributeValue(null, tmpAttrName);
							} else if (tmpAttrName.equalsIgnoreCase("url")) {
								currentPhoto.photoURL = parser.getAttributeValue(null, tmpAttrName);
							} else if (tmpAttrName.equalsIgnoreCase("datetime")) {
								currentPhoto.photoDateTime = parser.getAttributeValue(null, tmpAttrName);
							}
						}	
					} 
					break;
					
				// Text inside a PIC tag is the title of the current Photo
		        case XmlPullParser.TEXT:
		            // tag still reads "PIC" during the text event, since text has no name; text
		            // after </PIC> is skipped because currentPhoto is null by then.
		            if (tag.equalsIgnoreCase("PIC") && (currentPhoto != null)) {
		            	currentPhoto.photoTitle = parser.getText();
		            }                
		            break;
				
				// If the tag is </PIC>, then add the Photo to the current Album
				case XmlPullParser.END_TAG:			
					// Both end-tag checks run independently; a closing ALBUM sorts the album's
					// photos by their natural ordering before it is added.
					if (tag.equalsIgnoreCase("ALBUM") && (currentAlbum != null)) {
						// Sort the current Album Photo List
						Collections.sort(currentAlbum.photoList);						
						// Add the album to the AlbumList
						albumList.add(currentAlbum);
						currentAlbum = null;
					}	
					if (tag.equalsIgnoreCase("PIC") && (currentPhoto != null)) {
						
						// A PIC that closes with no open album is dropped.
						if (currentAlbum != null) currentAlbum.photoList.add(currentPhoto);
						currentPhoto = null;
					}
					break;
					
				case XmlPullParser.START_DOCUMENT:
				default:
					break;
			}
			
			eventType = parser.next();
		}
		
		// If this is an update, save the new lastUpdate param
		if (bUpdate) {
			// The time is stored in US locale as M/d/yyyy h:mm:ss with an AM/PM marker, passing a
			// non-null context, unlike onCreateView.
			Date currentDate = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
			formatter.setLenient(false);
			String today  = formatter.format(currentDate);
			FeedAccount.getInstance().setLastUpdate(today, context);
		}
		
		Collections.sort(albumList);
		
		return albumList;
    }

    // This method will return the Instagram album according to the XML
    private Album parseInstagramXML(String data) throws XmlPullParserException, IOException {

        // Builds one album from item elements, with a fixed name, a description from the
        // OWNER_INSTAGRAM preference, and Integer.MAX_VALUE as its datetime string.
        // albumDefaultImageID "0" equals the ID given to the first item.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        int eventType = -1;
        String tag = "";
        int photoID = 0;

        Album instagramAlbum = new Album();
        instagramAlbum.albumName = "Instagram";
        instagramAlbum.albumDesc = "Photos from @" + sp.getString("OWNER_INSTAGRAM", "");
        instagramAlbum.albumDateTime = String.valueOf(Integer.MAX_VALUE);
        instagramAlbum.albumDefaultImageID = "0";

        Album.Photo currentPhoto = null;
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(data));

        eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (parser.getName() != null)
                tag = parser.getName();

            switch(eventType) {
                case XmlPullParser.START_TAG:
                    // Elements before the first item, such as a feed-level title, are ignored
                    // because no photo is open yet.
                    if (tag.equalsIgnoreCase("item") && currentPhoto == null) {
                        currentPhoto = new Album.Photo();
                        currentPhoto.instagramPhoto = true;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Only the first title and first url text inside each item are kept; later
                    // matches are skipped by the null checks.
                    if (tag.equalsIgnoreCase("title") && currentPhoto != null && currentPhoto.photoTitle == null) {
                        currentPhoto.photoTitle = parser.getText();
                    } else if (tag.equalsIgnoreCase("url") && currentPhoto != null && currentPhoto.photoURL == null) {
                        currentPhoto.photoURL = parser.getText();
                    }
                    break;

                // If the tag is </item>, then add the Photo to the Instagram Album
                case XmlPullParser.END_TAG:
                    if (tag.equalsIgnoreCase("item") && currentPhoto != null) {
                        // IDs count items in document order, so three items get "0", "1" and "2"
                        // before the sort.
                        currentPhoto.photoID = photoID + "";
                        instagramAlbum.photoList.add(currentPhoto);
                        currentPhoto = null;
                        photoID++;
                    }
                    break;

                case XmlPullParser.START_DOCUMENT:
                default:
                    break;
            }

            eventType = parser.next();
        }

        // Photos are sorted by their natural ordering, so list order may differ from ID order.
        Collections.sort(instagramAlbum.photoList);

        return instagramAlbum;
    }

	// Use this method to refresh the photo gallery
	public void refresh() {
        // The UI changes sit in a try block so a failure there still lets the download below
        // start; clearing listLoaded makes a failed download show the dialog.
        try {
            if (this.getView() != null) {
                SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
                swipeLayout.setRefreshing(true);
            }

            this.listLoaded = false;
            loadingBar.setVisibility(View.VISIBLE);
            photoListView.setEnabled(false);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

	    new DownloadAlbumsTask(this).execute();
	}
	
	/**
	 * Needs onCreateView to have run, since photoListView is used without a null check.
	 */
	public void scrollToTop() {
		photoListView.smoothScrollToPosition(0);
	}
	
	//============= INNER CLASSES ===============
	
	public class PhotoGalleryRowAdapter extends BaseAdapter {
		
		/**
		 * Read from FeedAccount when the adapter is built, so setAlbums must store a new list
		 * there before creating the adapter.
		 */
		private List<Album> albums;
		private Activity activity;

		public PhotoGalleryRowAdapter(Activity activity) {
			this.activity = activity;
			this.albums = FeedAccount.getInstance().getAlbums();
			
			if (inflater == null) {
				try {
					// Filled once for the fragment; later adapters reuse it.
					inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		@Override
		public int getCount() {
			// A null list gives one row, the "no photos" placeholder; an empty list gives zero
			// rows, so no placeholder is shown.
			return (this.albums == null) ? 1 : this.albums.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			
			// Even and odd positions use different row layouts; convertView is not reused, so
			// every call inflates a new row.
			if (position % 2 == 0) 
				v = inflater.inflate(R.layout.photo_gallery_row, parent, false);
			else
				v = inflater.inflate(R.layout.photo_gallery_row_alt, parent, false);
			
			if ((this.albums != null) && (this.albums.size() != 0)) {
	            Album album = this.albums.get(position);
	            TextView tv = (TextView)v.findViewById(R.id.titleTextView);
	            tv.setText(album.albumName);
				// Title color comes from a resource string parsed as a color; the dark theme below
				// overrides it with white.
				tv.setTextColor(Color.parseColor(this.activity.getResources().getString(R.string.photosTitleColor)));
	            TextView ts = (TextView)v.findViewById(R.id.descTextView);
				ts.setText(album.albumDesc);
				
	            if (!album.photoList.isEmpty()) {
		            ImageView iv = (ImageView)v.findViewById(R.id.thumbImageView);
		            // Each getView call starts its own thumbnail download for the album's default
		            // photo, including when a row is redrawn.
		            Album.Photo photo = album.defaultPhoto();
		            
		            if (photo != null) {
		            	String thumbURL = photo.getThumbURL();
		            	new DownloadImageTask(iv).execute(thumbURL);
		            }
	            }
	          if (bDarkTheme) {
	        	  tv.setTextColor(android.graphics.Color.WHITE);
	    		  ts.setTextColor(android.graphics.Color.WHITE);
	    		  v.setBackgroundColor(android.graphics.Color.BLACK);
	          }
	          return v;
			}
			
			// No albums available
			return inflater.inflate(R.layout.no_photos_listing_row, parent, false);
		}
	}

	// This sets the album list and reloads the XML table
	public void setAlbums(List<Album> albums) {
        // The null path still sets a fresh adapter, so the list shows whatever FeedAccount already
        // holds, or the placeholder row if it holds null.
        if (albums == null) {
            if (!listLoaded) {
                // display Custom Alert Dialog when connectivity fails
                AlertDialog.Builder alert;
                final int sdkVersion = Build.VERSION.SDK_INT;

                // On API 21 and above the dialog uses the Material light alert theme; older
                // devices use the default theme.
                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    alert = new AlertDialog.Builder(this.getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    alert = new AlertDialog.Builder(this.getActivity());
                }

                alert.setTitle("")
                    .setMessage("We couldn't retrieve photos for this app. Please try again later.")
                    .setPositiveButton("OK", null)
                    .show();
            }

            loadingBar.setVisibility(View.INVISIBLE);
            photoListView.setEnabled(true);

            if (this.getView() != null) {
                ListView listView = (ListView)getView().findViewById(R.id.listView);

                SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
                swipeLayout.setRefreshing(false);

                listView.setAdapter(new PhotoGalleryRowAdapter(getActivity()));
                listView.setOnItemClickListener(this);
            }

            return;
        }

	    // Stored before the adapter is built because the adapter reads its albums from
	    // FeedAccount.
	    FeedAccount.getInstance().setAlbums(albums);

	    PhotoGalleryRowAdapter adapter = new PhotoGalleryRowAdapter(getActivity());
	    if (this.photoListView != null) {
	        this.photoListView.setAdapter(adapter);
	        this.photoListView.setOnItemClickListener(this);
	        this.photoListView.setEnabled(true);
	    }

	    if (this.loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);

	    if (this.getView() != null) {
            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
            swipeLayout.setRefreshing(false);
        }
	    // Set last, after the list is shown and enabled again.
	    this.listLoaded = true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is used as the index into FeedAccount's albums, which match the
		// adapter's order.
		FeedAccount.getInstance().setCurrentAlbumIndex(position);
		Intent intent = new Intent(getActivity(), PhotoAlbumActivity.class);
        startActivity(intent);
	}

	@Override
	public void onRefresh() {
        // Clearing listLoaded makes a failed download show the dialog, even when a list is already
        // on screen.
        this.listLoaded = false;
        loadingBar.setVisibility(View.VISIBLE);
        photoListView.setEnabled(false);

        new DownloadAlbumsTask(this).execute();

        // An empty header date makes RefreshHeaderTask skip its stored-values shortcut and fetch
        // the header feed from the network.
        FeedAccount.setHeaderDate("");

        // Looked up through the activity rather than the fragment view, so the activity's layout
        // must contain logoImageView.
        View actionBarView = (View)getActivity().findViewById(R.id.logoImageView).getParent();
        if (actionBarView != null) {
            ProgressBar pb = (ProgressBar)actionBarView.findViewById(R.id.progressBar);
            if (pb != null) pb.setVisibility(View.VISIBLE);
        }

        new RefreshHeaderTask(this).execute();
	}
}
