package com.calneren.looncangems2.play.impl.playgames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/** Game-service sign-in helpers: a failure's resolution, and plain dialogs for errors. */
public class BaseGameUtils {

    /**
     * Starts the failure's resolution with requestCode and returns true. When there is none, or
     * it cannot start, shows fallbackErrorMessage and returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
                                                   int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException ignored) {
            }
        }
        showDialog(activity, fallbackErrorMessage);
        return false;
    }

    /** Shows errorDescription after a resolution screen ended without signing in. */
    public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription) {
        showDialog(activity, activity.getString(errorDescription));
    }

    private static void showDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
    }
}
