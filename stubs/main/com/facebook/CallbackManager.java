package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.widget.AppInviteDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's callback manager (the served SDK needs the Facebook app and
 * Facebook's servers). It turns the result for a registered request code into onSuccess (OK),
 * onError (an "error" extra) or onCancel.
 */
public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, FacebookCallback<AppInviteDialog.Result>> callbacks = new HashMap<>();

    public void register(int requestCode, FacebookCallback<AppInviteDialog.Result> callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<AppInviteDialog.Result> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        if (data != null && data.hasExtra("error")) {
            callback.onError(new FacebookException(data.getStringExtra("error")));
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(new AppInviteDialog.Result());
        } else {
            callback.onCancel();
        }
        return true;
    }
}
