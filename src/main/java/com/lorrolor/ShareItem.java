/*
 * Shows a "Share via" menu for one item (title text, link and an optional picture) and sends it by
 * email, text message, Twitter, Facebook or Instagram. ShareDownloadImage first fetches the
 * picture in the background when a path is given, then calls Share, which builds the dialog; its
 * click handler reads the artist, song and caption fields only when an item is picked, so the
 * setters must run before the user chooses. For email and for app shares with a picture, the
 * picture is scaled into a drawable template, labelled with text, written as a JPEG to external
 * storage and attached through a FileProvider URI. initShareIntent looks for an installed app
 * whose package or activity name contains a given word and reports whether it found one, so
 * Twitter and Facebook can fall back to web share pages. Each completed choice except a
 * picture-less email sends a Google Analytics event.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the activity used for resources, preferences, dialogs and launching intents, plus
 * per-share state (artist, song, caption template, caption limit, title) set by the setters or by
 * Share and read later inside the dialog handler and initShareIntent.
 */
public class ShareItem {

    private Activity activity;
    /**
     * Created once per instance in the constructor; only used to build the tracker below.
     */
    private GoogleAnalytics mGaInstance;
    /**
     * Sends one "Share" event per channel, labelled with the channel name and categorised by the
     * app name resource.
     */
    private Tracker myTracker;
    /**
     * sTitle holds the share text without the link prefix (or the app name when the text is null)
     * and is what initShareIntent prints on the template; customCaption may contain "__CAPTION__",
     * which is replaced by "artist - song" or by the title.
     */
    private String sArtist, sSong, customCaption, sTitle;
    /**
     * Used only to shorten the caption in the Twitter branch; set by setCustomCaption, which falls
     * back to 50 on a blank or unparsable value.
     */
    private int maxCaption;
    /**
     * Every share writes to this same file in the root of external storage, so each new image
     * replaces the previous one.
     */
    private final String DEFAULT_SHARE_IMAGE_NAME = "shareimage.jpg";

    /**
     * The tracker id comes from a string resource, and advertising id collection is switched on
     * for every instance.
     */
    public ShareItem(Activity a) {
        this.activity = a;

        mGaInstance = GoogleAnalytics.getInstance(activity);
        myTracker = mGaInstance.newTracker(activity.getResources().getString(R.string.GoogleAnalytics));
        myTracker.enableAdvertisingIdCollection(true);
    }

    //share Picture Method
    public void ShareDownloadImage(final String text, final String link, final String imagePath) {

        // A null or empty path skips the download and shares text and link only, so every later
        // picture branch sees a null bitmap.
        if (imagePath == null || imagePath.equalsIgnoreCase("")) {
            Share(text, link, null);
        } else {
            // The target ImageView is null because the bitmap is only passed on; Share runs from
            // the delegate, so the menu appears only after the download task reports back, with
            // whatever bitmap it delivers.
            DownloadImageTask downloadImageTask = new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                @Override
                public void imageDownloadFinished(ImageView target, Bitmap pictureBitmap) {
                    Share(text, link, pictureBitmap);
                }
            });
            downloadImageTask.execute(imagePath);
        }
    }

    /**
     * Resolves the link, title and prefixed text, then shows the channel menu; all actual sharing
     * happens later in the click handler, which captures the final values computed here together
     * with the picture.
     */
    public void Share(String text, final String shareLink, final Bitmap pictureBitmap) {

        // A non-empty shareLink resource overrides the link passed in; the parameter is used only
        // when the resource is empty.
        String linkLocal = activity.getResources().getString(R.string.shareLink);
        if (linkLocal == null || linkLocal.equalsIgnoreCase("")) {
            linkLocal = shareLink;
        }
        // sTitle keeps the unprefixed text, while intentText below gets the prefix; for example
        // prefix "Listen:" and text "Song" give intentText "Listen: Song" and sTitle "Song".
        sTitle = text;
        String titleText = text;
        if (titleText == null) {
            titleText = activity.getResources().getString(R.string.app_name);
            sTitle = titleText;
        }

        // The prefix and a single space are prepended only when the resource is non-empty.
        String sLinkPrefix = activity.getResources().getString(R.string.shareLinkPrefix);
        if (sLinkPrefix != null && !sLinkPrefix.equalsIgnoreCase("")) {
            titleText = sLinkPrefix + " " + titleText;
        }
        // Final copies so the anonymous click listener can capture them.
        final String intentText = titleText;
        final String permalink = linkLocal;

        // The order of these labels is the index the click handler switches on: 0 email, 1 text
        // message, 2 Twitter, 3 Facebook, 4 Instagram.
        final CharSequence[] items = {"Email", "Text Message", "Twitter", "Facebook", "Instagram"};
        AlertDialog.Builder shareDialogBuilder = new AlertDialog.Builder(activity);
        shareDialogBuilder.setTitle("Share via");

        shareDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {


                Log.v(getClass().getSimpleName(), "Share via: " + item);
                // The Twitter handle saved in preferences under OWNER_TWITTER wins over the
                // resource default; the Twitter branch checks it again for blank or "undefined".
                SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String twitterId = appPrefs.getString("OWNER_TWITTER", activity.getResources().getString(R.string.twitter));
                switch (item) {
                    case 0: {
                        //Email
                        String subject = intentText;

                        // With a caption template set, the subject becomes the template with
                        // "__CAPTION__" replaced; for example template "Now playing __CAPTION__",
                        // artist "A" and song "B" give "Now playing A - B", and if either is null
                        // or empty the prefixed title is used instead.
                        if (customCaption != null && !customCaption.equalsIgnoreCase("")) {
                            String sCaption = intentText;
                            if (sArtist != null && !sArtist.equalsIgnoreCase("") && sSong != null && !sSong.equalsIgnoreCase("")) {
                                sCaption = sArtist + " - " + sSong;
                            }
                            subject = customCaption.replace("__CAPTION__", sCaption);
                        }
                        // Without a picture the email carries only subject and link and the
                        // handler returns at once, so no analytics event is sent for this path.
                        if (pictureBitmap == null) {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            emailIntent.putExtra(Intent.EXTRA_TEXT, permalink);
                            emailIntent.setType("message/rfc822");
                            activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                            return;
                        }

                        //Create Bitmap to Share
                        Bitmap fullShare = pictureBitmap;
                        // getIdentifier returns 0 when no drawable named share_template exists;
                        // then fullShare stays the original picture and is written to the file
                        // unchanged.
                        int shareTemplate = activity.getResources().getIdentifier("share_template", "drawable", activity.getPackageName());
                        if (shareTemplate != 0) {
                            Bitmap b = BitmapFactory.decodeResource(activity.getResources(), shareTemplate);
                            //Top Image
                            int pictureDimensions = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateImageDimensions));
                            int shareTemplateSize = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateSize));
                            if (b != null) {
                                int width = pictureDimensions;
                                int height = pictureDimensions;
                                int x = 0;
                                int y = 0;

                                // Fits the picture inside a square of pictureDimensions and
                                // centres it on the short side; for example with pictureDimensions
                                // 600 an 800x400 picture gives ratio 0.5, height 300 and y =
                                // shareTemplateY + 150, while a 400x800 picture gives width 300
                                // and x = shareTemplateX + 150.
                                if (pictureBitmap.getWidth() > pictureBitmap.getHeight()) {
                                    float ratio = (float) pictureBitmap.getHeight() / (float) pictureBitmap.getWidth();
                                    height = (int) (pictureDimensions * ratio);
                                    x = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateX));
                                    int xTemp = pictureDimensions - height;
                                    y = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateY)) + ((xTemp) / 2);
                                } else {
                                    float ratio = (float) pictureBitmap.getWidth() / (float) pictureBitmap.getHeight();
                                    width = (int) (pictureDimensions * ratio);
                                    int xTemp = pictureDimensions - width;
                                    x = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateX)) + ((xTemp) / 2);
                                    y = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateY));
                                }
                                // The template is stretched to a shareTemplateSize square;
                                // filtering is off for both scalings.
                                b = Bitmap.createScaledBitmap(b, shareTemplateSize, shareTemplateSize, false);
                                Bitmap scaledPicture = Bitmap.createScaledBitmap(pictureBitmap, width, height, false);

                                // Draws onto a new ARGB canvas of the template size: template
                                // first, then the picture at (x, y), so the picture sits on top of
                                // the template.
                                fullShare = Bitmap.createBitmap(shareTemplateSize, shareTemplateSize, Bitmap.Config.ARGB_8888);
                                Canvas tempCanvas = new Canvas(fullShare);

                                tempCanvas.drawBitmap(b, 0, 0, null);
                                tempCanvas.drawBitmap(scaledPicture, x, y, null);

                                //write Text to artist and song
                                if (activity.getResources().getString(R.string.sharePrintDetails).equals("Y")) {
                                    String secColor = appPrefs.getString("OWNER_SECCOLOR", activity.getResources().getString(R.string.owner_sec_color));

                                    Paint tempPaint = new Paint();

                                    // Only null is tested here, so an empty artist or song still
                                    // takes this two-line path and draws an empty line.
                                    if (sArtist != null && sSong != null) {
                                        tempPaint.setTextAlign(Paint.Align.CENTER);
                                        String artistUppercase = sArtist.toUpperCase(Locale.US);
                                        // The stored secondary colour is used only when it has
                                        // exactly six characters and gets "#" prepended; otherwise
                                        // the artist line keeps the Paint's default colour, and a
                                        // non-hex value makes Color.parseColor throw.
                                        if (secColor != null && secColor.length() == 6) {
                                            tempPaint.setColor(Color.parseColor("#" + secColor));
                                        }
                                        // Sizes the text to the template width minus 36, which
                                        // leaves 18 pixels each side around the centred text; the
                                        // artist baseline sits 41 pixels below the picture and the
                                        // song baseline 82 pixels below it.
                                        setTextSizeForWidth(tempPaint, (float) (shareTemplateSize - 36), artistUppercase);
                                        tempCanvas.drawText(artistUppercase, shareTemplateSize / 2, y + scaledPicture.getHeight() + 41, tempPaint);

                                        artistUppercase = sSong.toUpperCase(Locale.US);
                                        tempPaint.setColor(Color.WHITE);
                                        setTextSizeForWidth(tempPaint, (float) (shareTemplateSize - 36), artistUppercase);
                                        tempCanvas.drawText(artistUppercase, shareTemplateSize / 2, (float) y + (float) scaledPicture.getHeight() + 82, tempPaint);
                                    } else {
                                        tempPaint.setColor(Color.WHITE);
                                        // This path prints the prefixed intentText, whereas the
                                        // same layout in initShareIntent prints the unprefixed
                                        // sTitle.
                                        String sTitleUpper = intentText.toUpperCase(Locale.US);
                                        // The text box starts 41 pixels below the picture and
                                        // keeps an 18-pixel margin on the left, right and bottom
                                        // of the template.
                                        RectF sourceRect = new RectF(9 * 2, y + scaledPicture.getHeight() + 41, shareTemplateSize - (9 * 2), shareTemplateSize - (9 * 2));
                                        // Twice the inner width is passed so the size is chosen
                                        // for the title spread over two lines, and
                                        // setTextSizeForWidth still caps it at 40.
                                        setTextSizeForWidth(tempPaint, (float) ((shareTemplateSize - (9 * 4)) * 2), sTitleUpper);
                                        // title wraps over at most two centered lines
                                        StaticLayout staticLayout = StaticLayout.Builder.obtain(sTitleUpper, 0, sTitleUpper.length(),
                                                new TextPaint(tempPaint), (int) sourceRect.width())
                                                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                                                .setMaxLines(2)
                                                .setLineSpacing(1.0f, 1.0f)
                                                .setIncludePad(false)
                                                .build();
                                        // Save, translate and restore let the layout draw at its
                                        // own origin without shifting anything drawn on this
                                        // canvas later.
                                        tempCanvas.save();
                                        tempCanvas.translate(sourceRect.left, sourceRect.top);
                                        staticLayout.draw(tempCanvas);
                                        tempCanvas.restore();
                                    }
                                }
                            }
                        }
                        // Any earlier share image is deleted before the new one is written under
                        // the same name.
                        File file = new File(Environment.getExternalStorageDirectory(), DEFAULT_SHARE_IMAGE_NAME);
                        if (file.exists() == true) {
                            file.delete();
                        }

                        FileOutputStream out = null;
                        Uri uriToImage;
                        try {
                            out = new FileOutputStream(file);
                            // JPEG at quality 100; the URI is created only after the bytes are
                            // flushed.
                            fullShare.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            File fileImage = new File(Environment.getExternalStorageDirectory() + "/" + DEFAULT_SHARE_IMAGE_NAME);
                            // This branch uses the fixed authority "com.lorrolor.fileprovider",
                            // while initShareIntent builds it from the application package name
                            // plus ".fileprovider".
                            uriToImage = FileProvider.getUriForFile(activity, "com.lorrolor.fileprovider", fileImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                            uriToImage = null;
                        } finally {
                            // The stream is closed in finally so it is released on both the
                            // success and the failure path.
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }


                        try {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            emailIntent.putExtra(Intent.EXTRA_TEXT, permalink);
                            // The stream extra and read permission are added only with a URI, so
                            // the mail app can open the file through the provider.
                            if (uriToImage != null) {
                                emailIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
                                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            emailIntent.setType("message/rfc822");
                            activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sent after the chooser is started, whether or not the user completes the
                        // email.
                        myTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(activity.getResources().getString(R.string.app_name))
                                .setAction("Share")
                                .setLabel("Email")
                                .build());

                        break;
                    }
                    case 1: {
                        try {

                            // The body is the filled caption template when one is set; otherwise
                            // the prefixed title, then a space, a newline and the link when the
                            // link is not empty.
                            String sBody = intentText;
                            if (customCaption != null && !customCaption.equalsIgnoreCase("")) {
                                String sCaption = intentText;
                                if (sArtist != null && !sArtist.equalsIgnoreCase("") && sSong != null && !sSong.equalsIgnoreCase("")) {
                                    sCaption = sArtist + " - " + sSong;
                                }
                                sBody = customCaption.replace("__CAPTION__", sCaption);
                            } else if (!permalink.equalsIgnoreCase("")) {
                                sBody = sBody + " \n" + permalink;
                            }

                            // The sms: URI with an sms_body extra opens a messaging app; when none
                            // is installed startActivity throws, and the catch below shows an
                            // alert instead.
                            Intent smsintent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
                            smsintent.putExtra("sms_body", sBody);
                            activity.startActivity(smsintent);
                        } catch (Exception e) {
                            AlertDialog.Builder builder;
                            // On API 21 and later the alert uses the light Material dialog theme;
                            // earlier versions use the activity's default.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                            } else {
                                builder = new AlertDialog.Builder(activity);
                            }
                            builder.setTitle("Send Message...")
                                    .setMessage("Unable to send a Text Message from this device.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                        // Sent after the try, so the event is recorded even when the failure alert
                        // was shown.
                        myTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(activity.getResources().getString(R.string.app_name))
                                .setAction("Share")
                                .setLabel("Text Message")
                                .build());

                        break;
                    }
                    case 2: {

                        //Twitter

                        Log.i(getClass().getSimpleName(), "Twitter: " + twitterId);

                        // Builds "title link via @handle"; for example title "Song", link "L" and
                        // handle "band" give "Song L via @band".
                        String shareMessage = intentText;
                        if (permalink != null) {
                            shareMessage += " " + permalink;
                        }
                        // A blank or "undefined" preference value falls back to the resource
                        // handle, and the handle is appended only if that value is itself usable.
                        if (twitterId == null || twitterId.equalsIgnoreCase("") || twitterId.equalsIgnoreCase("undefined")) {
                            twitterId = activity.getResources().getString(R.string.twitter);
                        }
                        if (twitterId != null && !twitterId.equalsIgnoreCase("") && !twitterId.equalsIgnoreCase("undefined")) {
                            shareMessage += " via @" + twitterId;
                        }

                        Bitmap bitmap = pictureBitmap;
                        // YouTube links drop the picture, so initShareIntent takes its text-only
                        // branch.
                        if (permalink != null && permalink.contains("youtube.com")) {
                            bitmap = null;
                        }

                        if (customCaption != null && !customCaption.equalsIgnoreCase("")) {

                            String sCaption = intentText;
                            if (sArtist != null && !sArtist.equalsIgnoreCase("") && sSong != null && !sSong.equalsIgnoreCase("")) {
                                sCaption = sArtist + " - " + sSong;
                            }
                            // Shortens the caption to maxCaption characters including "..."; for
                            // example with maxCaption 10, "Artist - Song Name" (18 characters)
                            // becomes "Artist " plus "..." = "Artist ...".
                            if (sCaption.length() > maxCaption) {
                                sCaption = sCaption.substring(0, maxCaption - 3) + "...";
                            }
                            // The filled template replaces the whole message, so the link and the
                            // via handle built above are not sent in this case.
                            shareMessage = customCaption.replace("__CAPTION__", sCaption);


                        }
                        // shareNative "N" skips the app lookup through short-circuit evaluation;
                        // otherwise the web page opens only when no installed Twitter app was
                        // found.
                        if (activity.getResources().getString(R.string.shareNative).equalsIgnoreCase("N") || initShareIntent("twitter", "", shareMessage, bitmap) != true) {

                            // The web share URL carries the username resource in the referer; url
                            // and text are UTF-8 encoded, while via is appended as is.
                            String url = "http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.sharesite.example%2F" + activity.getResources().getString(R.string.username) + "%2F";
                            try {
                                //share
                                url += "&url=" + URLEncoder.encode(permalink, "utf-8");
                                url += "&text=" + URLEncoder.encode(intentText, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            if (twitterId != null && !twitterId.equalsIgnoreCase("")) {
                                url += "&via=" + twitterId;
                            }
                            Log.i(getClass().getSimpleName(), "No Twitter Intent.  Launch URL: " + url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                        }
                        myTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(activity.getResources().getString(R.string.app_name))
                                .setAction("Share")
                                .setLabel("Twitter")
                                .build());
                        break;
                    }
                    case 3: {
                        Log.i(getClass().getSimpleName(), "Share Article on Facebook: " + intentText + " /  URL: " + permalink);

                        String shareMessage = intentText;
                        // A non-empty link drops the picture so the app gets text plus the link on
                        // a new line; the picture is sent only when there is no link.
                        Bitmap fbPicture = pictureBitmap;
                        if (!permalink.equalsIgnoreCase("")) {
                            fbPicture = null;
                        }
                        if (customCaption != null && !customCaption.equalsIgnoreCase("")) {

                            String sCaption = intentText;
                            if (sArtist != null && !sArtist.equalsIgnoreCase("") && sSong != null && !sSong.equalsIgnoreCase("")) {
                                sCaption = sArtist + " - " + sSong;
                            }
                            shareMessage = customCaption.replace("__CAPTION__", sCaption);

                        }

                        // Falls back to the Facebook sharer page with u set to the link and t to
                        // the prefixed title when native sharing is off or no Facebook app was
                        // found.
                        if (activity.getResources().getString(R.string.shareNative).equalsIgnoreCase("N") || initShareIntent("facebook", "", shareMessage + "\n" + permalink, fbPicture) != true) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(permalink, "utf-8") + "&t=" + URLEncoder.encode(intentText, "utf-8")));
                                activity.startActivity(intent);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        myTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(activity.getResources().getString(R.string.app_name))
                                .setAction("Share")
                                .setLabel("Facbeook")
                                .build());
                        break;
                    }

                    case 4: {
                        // Instagram needs a picture and has no web fallback, so a missing picture
                        // or a missing app only shows an alert; the event is sent only when an app
                        // was found.
                        if (pictureBitmap == null) {
                            //no picture
                            AlertDialog.Builder builder;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                            } else {
                                builder = new AlertDialog.Builder(activity);
                            }
                            builder.setTitle("No Image To Share")
                                    .setMessage("This post does not have an image associated with it.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        } else {
                            String shareMessage = intentText;
                            if (customCaption != null && !customCaption.equalsIgnoreCase("")) {

                                String sCaption = intentText;
                                if (sArtist != null && !sArtist.equalsIgnoreCase("") && sSong != null && !sSong.equalsIgnoreCase("")) {
                                    sCaption = sArtist + " - " + sSong;
                                }
                                shareMessage = customCaption.replace("__CAPTION__", sCaption);

                            }
                            Log.i(getClass().getSimpleName(), "Share Instagram: " + shareMessage);

                            // The lowercase word "instagram" is matched against package and
                            // activity names of apps that accept image/jpeg.
                            if (!initShareIntent("instagram", "", shareMessage, pictureBitmap)) {
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(activity);
                                }
                                builder.setTitle("Instagram Not Available")
                                        .setMessage("Unable to share to Instagram from this device.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                            } else {
                                myTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(activity.getResources().getString(R.string.app_name))
                                        .setAction("Share")
                                        .setLabel("Instagram")
                                        .build());
                            }

                        }
                    }
                }
            }
        });
        shareDialogBuilder.show();
    }

    /**
     * Queries the activities that accept ACTION_SEND with image/jpeg and takes the first whose
     * lowercase package or activity name contains type; it returns true after handling that match
     * and false when nothing matched, including when the query is empty.
     */
    private boolean initShareIntent(String type, String subject, String shareText, Bitmap pictureBitmap) {
        boolean found = false;
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        // The lookup always uses image/jpeg, so even a text-only share considers only apps that
        // accept JPEG images; the type is changed later once a match is found.
        share.setType("image/jpeg");

        // gets the list of intents that can be loaded.
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // type is expected in lowercase, since only the resolved names are lowercased
                // before the contains check.
                if (info.activityInfo.packageName.toLowerCase(Locale.ENGLISH).contains(type) || info.activityInfo.name.toLowerCase(Locale.ENGLISH).contains(type)) {
                    String pckg = info.activityInfo.packageName;
                    Log.v(getClass().getSimpleName(), "Share to Package: " + pckg);

                    // Without a picture the intent becomes text/plain and is pinned to the matched
                    // package with setPackage, then the loop stops.
                    if (pictureBitmap == null) {
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, subject);
                        share.putExtra(Intent.EXTRA_TEXT, shareText);
                        share.setPackage(pckg);
                        activity.startActivity(Intent.createChooser(share, "Share via"));
                        found = true;
                        break;
                    } else {
                        //Build Template and share
                        Bitmap fullSharePicture = pictureBitmap;
                        // Same template layout as the email branch, except the overlay title here
                        // is sTitle without the link prefix.
                        int shareTemplate = activity.getResources().getIdentifier("share_template", "drawable", activity.getPackageName());
                        if (shareTemplate != 0) {
                            Bitmap b = BitmapFactory.decodeResource(activity.getResources(), shareTemplate);
                            //Top Image
                            int pictureDimensions = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateImageDimensions));
                            int shareTemplateSize = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateSize));
                            if (b != null) {
                                int width = pictureDimensions;
                                int height = pictureDimensions;
                                int x = 0;
                                int y = 0;
                                if (pictureBitmap.getWidth() > pictureBitmap.getHeight()) {
                                    float ratio = (float) pictureBitmap.getHeight() / (float) pictureBitmap.getWidth();
                                    height = (int) (pictureDimensions * ratio);
                                    x = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateX));
                                    int xTemp = pictureDimensions - height;
                                    y = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateY)) + ((xTemp) / 2);
                                } else {
                                    float ratio = (float) pictureBitmap.getWidth() / (float) pictureBitmap.getHeight();
                                    width = (int) (pictureDimensions * ratio);
                                    int xTemp = pictureDimensions - width;
                                    x = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateX)) + ((xTemp) / 2);
                                    y = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateY));
                                }
                                b = Bitmap.createScaledBitmap(b, shareTemplateSize, shareTemplateSize, false);
                                // The parameter is replaced by the scaled copy, whose height then
                                // positions the text lines below it.
                                pictureBitmap = Bitmap.createScaledBitmap(pictureBitmap, width, height, false);
                                Bitmap fullShare = Bitmap.createBitmap(shareTemplateSize, shareTemplateSize, Bitmap.Config.ARGB_8888);
                                Canvas tempCanvas = new Canvas(fullShare);


                                tempCanvas.drawBitmap(b, 0, 0, null);
                                tempCanvas.drawBitmap(pictureBitmap, x, y, null);
                                //write Text to artist and song
                                if (activity.getResources().getString(R.string.sharePrintDetails).equals("Y")) {
                                    // Preferences are read here because this method runs outside
                                    // the click handler that already holds them.
                                    SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                    String secColor = appPrefs.getString("OWNER_SECCOLOR", activity.getResources().getString(R.string.owner_sec_color));
                                    Paint tempPaint = new Paint();

                                    if (sArtist != null && sSong != null) {
                                        tempPaint.setTextAlign(Paint.Align.CENTER);
                                        String artistUppercase = sArtist.toUpperCase(Locale.US);
                                        if (secColor != null && secColor.length() == 6) {
                                            tempPaint.setColor(Color.parseColor("#" + secColor));
                                        }
                                        setTextSizeForWidth(tempPaint, (float) (shareTemplateSize - 36), artistUppercase);
                                        tempCanvas.drawText(artistUppercase, shareTemplateSize / 2, y + pictureBitmap.getHeight() + 41, tempPaint);

                                        artistUppercase = sSong.toUpperCase(Locale.US);
                                        tempPaint.setColor(Color.WHITE);
                                        setTextSizeForWidth(tempPaint, (float) (shareTemplateSize - 36), artistUppercase);
                                        tempCanvas.drawText(artistUppercase, shareTemplateSize / 2, (float) y + (float) pictureBitmap.getHeight() + 82, tempPaint);
                                    } else {
                                        tempPaint.setColor(Color.WHITE);
                                        String sTitleUpper = sTitle.toUpperCase(Locale.US);
                                        RectF sourceRect = new RectF(9 * 2, y + pictureBitmap.getHeight() + 41, shareTemplateSize - (9 * 2), shareTemplateSize - (9 * 2));
                                        setTextSizeForWidth(tempPaint, (float) ((shareTemplateSize - (9 * 4)) * 2), sTitleUpper);
                                        // title wraps over at most two centered lines
                                        StaticLayout staticLayout = StaticLayout.Builder.obtain(sTitleUpper, 0, sTitleUpper.length(),
                                                new TextPaint(tempPaint), (int) sourceRect.width())
                                                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                                                .setMaxLines(2)
                                                .setLineSpacing(1.0f, 1.0f)
                                                .setIncludePad(false)
                                                .build();
                                        tempCanvas.save();
                                        tempCanvas.translate(sourceRect.left, sourceRect.top);
                                        staticLayout.draw(tempCanvas);
                                        tempCanvas.restore();
                                    }
                                }
                                // The composed image replaces the picture only when the template
                                // decoded; otherwise the original bitmap is written as is.
                                fullSharePicture = fullShare;
                            }
                        }
                        // Writes to the same shared file as the email branch, deleting any
                        // previous image first.
                        File file = new File(Environment.getExternalStorageDirectory(), DEFAULT_SHARE_IMAGE_NAME);
                        if (file.exists() == true) {
                            file.delete();
                        }

                        FileOutputStream out = null;
                        Uri uriToImage;
                        try {
                            out = new FileOutputStream(file);
                            fullSharePicture.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            String filename = Environment.getExternalStorageDirectory() + "/" + DEFAULT_SHARE_IMAGE_NAME;
                            File f = new File(filename);
                            // Authority is the application package name plus ".fileprovider"; a
                            // failure here or while writing leaves uriToImage null.
                            uriToImage = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", f);
                        } catch (Exception e) {
                            e.printStackTrace();
                            uriToImage = null;
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        try {
                            share.putExtra(Intent.EXTRA_SUBJECT, subject);
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                            share.setPackage(pckg);
                            if (uriToImage != null) {
                                share.putExtra(Intent.EXTRA_STREAM, uriToImage);
                                share.setType("image/*");
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                share.setType("text/plain");
                            }
                            activity.startActivity(Intent.createChooser(share, "Share to"));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        found = true;
                        // The loop stops at the first matching app, so at most one share is
                        // launched per call.
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Measures the text at a test size of 48 and scales the size linearly to fill desiredWidth,
     * capped at 40; for example text 480 wide at 48 with desiredWidth 564 gives 56.4, capped to
     * 40, and text 960 wide gives 28.2.
     */
    private static void setTextSizeForWidth(Paint paint, float desiredWidth, String text) {
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // For empty text the width is 0 and the float division gives Infinity, which the cap below
        // turns into 40.
        float desiredTextSize = testTextSize * desiredWidth / paint.measureText(text);
        final float maxTextSize = 40f;
        if (desiredTextSize > maxTextSize) {
            desiredTextSize = maxTextSize;
        }
        paint.setTextSize(desiredTextSize);
    }

    /**
     * Read when the user picks a channel; with setSong it forms the "artist - song" caption and
     * the two-line overlay.
     */
    public void setArtist(String s) {
        sArtist = s;
    }

    /**
     * Pairs with setArtist; both must be non-null for the two-line overlay and non-empty for the
     * caption text.
     */
    public void setSong(String s) {
        sSong = s;
    }

    /**
     * Stores the caption template and parses its maximum length, which only the Twitter branch
     * uses for truncation.
     */
    public void setCustomCaption(String caption, String maxlength) {
        customCaption = caption;
        try {
            // A null or empty length becomes "50" before parsing; a value that Integer.parseInt
            // rejects throws and is caught below, also giving 50.
            if (maxlength == null || maxlength.equalsIgnoreCase("")) {
                maxlength = "50";
            }
            maxCaption = Integer.parseInt(maxlength);
            if (Float.isNaN(maxCaption)) {
                maxCaption = 50;
            }
        } catch (Exception e) {
            e.printStackTrace();
            maxCaption = 50;
        }
    }


}
