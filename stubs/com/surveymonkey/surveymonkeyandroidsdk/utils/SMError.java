/*
 * Stand-in for the SurveyMonkey SDK's SMError (see ../SurveyMonkey.java): the error code and description
 * a survey screen hands back.
 */
package com.surveymonkey.surveymonkeyandroidsdk.utils;

import java.io.Serializable;

public class SMError implements Serializable {
    public static final int ERROR_CODE_BAD_CONNECTION = 2;

    private final int errorCode;
    private final String description;

    public SMError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
