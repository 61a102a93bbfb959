/*
 * Fetches and decodes the bitmap off the main thread. Back on the main thread, it sets the bitmap
 * into the ImageView, hides a sibling R.id.progressBar found through the view's parent, and then
 * tells the optional delegate, which also gets a null bitmap when the download or decoding failed.
 */
package com.lorrolor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/* Downloads the image URL given to execute(), shows it in the view and hides the view's progress bar. */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    public interface DownloadImageDelegate {
        void imageDownloadFinished(ImageView imageView, Bitmap bitmap);
    }

    private final ImageView imageView;
    private final DownloadImageDelegate delegate;

    public DownloadImageTask(ImageView imageView) {
        this(imageView, null);
    }

    public DownloadImageTask(ImageView imageView, DownloadImageDelegate delegate) {
        this.imageView = imageView;
        this.delegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; try-with-resources closes the stream however decoding ends.
        try (InputStream in = new URL(urls[0]).openStream()) {
            // decodeStream returns null for data it cannot decode, and onPostExecute treats that
            // like a failed download.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageView != null) {
            // On failure the view keeps whatever image it had, but the progress bar is still
            // hidden.
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            if (imageView.getParent() instanceof View) {
                View progressBar = ((View) imageView.getParent()).findViewById(R.id.progressBar);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }
        }
        if (delegate != null)
            delegate.imageDownloadFinished(imageView, bitmap);
    }
}
