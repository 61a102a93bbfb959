package com.lorrolor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class CommonFunctions {

    /* Id of the download SongDownloaderService is working on, "" when none. */
    public static String strCurrentDownload = "";

    /* Display destination options for email. */
    public static void sendEmail(Activity activity, String sToEmailAddress, String sMessageTitle, String sMessageBody) {
        Intent email = new Intent(Intent.ACTION_SEND);
        if (!sToEmailAddress.equals(""))
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{sToEmailAddress});
        email.putExtra(Intent.EXTRA_SUBJECT, sMessageTitle);
        email.putExtra(Intent.EXTRA_TEXT, sMessageBody);
        email.setType("message/rfc822");
        activity.startActivity(Intent.createChooser(email, "Send email..."));
    }

    /* API keys are configuration: the string resource of the same name, "" when the app has none. */
    public static String getAPIKey(Context context, String sKey) {
        int id = context.getResources().getIdentifier(sKey, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public static boolean HasInternetConnection(Context context) {
        return Connectivity.isNetworkOnline(context);
    }
}
