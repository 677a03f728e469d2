package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

/**
 * Stand-in for the Facebook SDK's invite dialog (the served SDK needs the Facebook app and
 * Facebook's servers): show starts the invite screen for result with the registered request code.
 */
public class AppInviteDialog {
    public static final String ACTION_INVITE = "com.facebook.share.INVITE";

    public static class Result {
    }

    private final Activity activity;
    private int requestCode;

    public AppInviteDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback, int requestCode) {
        this.requestCode = requestCode;
        callbackManager.register(requestCode, callback);
    }

    public void show(AppInviteContent content) {
        activity.startActivityForResult(new Intent(ACTION_INVITE).putExtra("applink_url", content.getApplinkUrl()), requestCode);
    }
}
