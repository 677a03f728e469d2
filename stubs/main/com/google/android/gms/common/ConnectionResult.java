package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' connection result (not served): SIGN_IN_REQUIRED has a
 * resolution that starts the sign-in screen for result.
 */
public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean hasResolution() {
        return errorCode == SIGN_IN_REQUIRED;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
    }
}
