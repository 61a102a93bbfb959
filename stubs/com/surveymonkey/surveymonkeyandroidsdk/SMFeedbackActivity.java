/*
 * Stand-in for the SurveyMonkey SDK's survey screen (see SurveyMonkey.java): the survey can't be loaded
 * here, so it finishes at once with the SDK's no-connection error.
 */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

public class SMFeedbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("smError",
                new SMError(SMError.ERROR_CODE_BAD_CONNECTION, "There was an error connecting to the server.")));
        finish();
    }
}
