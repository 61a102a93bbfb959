/*
 * Reads the shared FeedAccount at its selection index and fills in the title, the date, the HTML
 * description with clickable links, and the picture. DownloadImageTask fetches the picture in the
 * background, and the picture frame is hidden when the post has none.
 */
package com.lorrolor;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/* Shows the blog post picked in the list: the entry of FeedAccount's arrays at its selection index. */
public class BlogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog);

        FeedAccount feed = FeedAccount.getInstance();
        int position = feed.getSelectionIndex();
        // Closes at once when nothing is loaded or the index is out of range, e.g. -1 before any
        // pick, or 5 when there are 5 titles; the other arrays are then read at the same index
        // without checks.
        if (feed.getTitleArray() == null || position < 0 || position >= feed.getTitleArray().length) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.titleTextView)).setText(feed.getTitleArray()[position]);
        ((TextView) findViewById(R.id.dateTextView)).setText(feed.getDateArray()[position]);

        TextView descriptionView = (TextView) findViewById(R.id.descriptionTextView);
        String description = feed.getDescriptionArray()[position];
        // A null description shows as empty text; otherwise the HTML is turned into styled text,
        // and the movement method makes its links tappable.
        descriptionView.setText(description == null ? "" : Html.fromHtml(description));
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        String sURL = feed.getPicArray()[position];
        // A null URL and an empty URL both mean the post has no picture.
        if (sURL != null && !sURL.equalsIgnoreCase("")) {
            // the original picture, not the thumbnail
            new DownloadImageTask((ImageView) findViewById(R.id.thumbImageView)).execute(sURL.replace("-s.jpg", ".jpg"));
        } else {
            findViewById(R.id.thumbImageViewFrame).setVisibility(View.GONE);
        }
    }
}
