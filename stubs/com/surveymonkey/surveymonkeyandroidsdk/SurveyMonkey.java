/*
 * Stand-in for the SurveyMonkey Android SDK (com.surveymonkey:surveymonkey-android-sdk, not served), whose
 * SMFeedbackActivity shows the survey of a collector hash from surveymonkey.com and hands the respondent or
 * an SMError back to the starting activity. SurveyMonkey's servers aren't reachable from here, so the
 * stand-in SMFeedbackActivity answers as the SDK does without a connection (ERROR_CODE_BAD_CONNECTION).
 */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public class SurveyMonkey {
    public void startSMFeedbackActivityForResult(Activity context, int requestCode, String collectorHash, JSONObject customVariables) {
        context.startActivityForResult(new Intent(context, SMFeedbackActivity.class)
                .putExtra("smCollectorHash", collectorHash)
                .putExtra("smCustomVariables", customVariables.toString()), requestCode);
    }
}
