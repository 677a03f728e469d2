/*
 * Wraps the Facebook SDK app invite dialog in one shared instance that reports outcomes to a
 * single listener. setup must run first: it stores the activity and listener and creates the
 * callback manager that invite registers with. The host activity forwards its results to
 * handleActivityResult so the dialog's outcome reaches facebookCallback and then the listener.
 */
package com.calneren.looncangems2.play.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

public class FacebookWrapper {
    public interface FacebookListener {
        void onInviteComplete();

        void onInviteError(int errorCode);
    }

    private FacebookListener listener;

    @SuppressLint("StaticFieldLeak")
    private static FacebookWrapper instance;
    private FacebookWrapper() {}

    public static FacebookWrapper getInstance(){
        // Created on first call; later calls return the same object.
        if(instance == null) instance = new FacebookWrapper();
        return instance;
    }

    private Activity activity;

    public void setup(Activity activity, FacebookListener listener){
        this.activity = activity;
        this.listener = listener;
        callbackManager = CallbackManager.Factory.create();
    }

    public void release(){
        listener = null;
        activity = null;
    }

    public void invite(){
        // The dialog is built and shown on the UI thread; if canShow returns false, nothing is
        // shown and the listener hears nothing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
                        .build();
                    AppInviteDialog dialog = new AppInviteDialog(activity);
                    dialog.registerCallback(callbackManager, facebookCallback, 20002);
                        dialog.show(content);
                }
            }
        });
    }

    private CallbackManager callbackManager = null;
    /**
     * Cancel reports error code 0 and a Facebook error reports 1, so listeners can tell them
     * apart.
     */
    private FacebookCallback<AppInviteDialog.Result> facebookCallback = new FacebookCallback<AppInviteDialog.Result>() {
        @Override
        public void onSuccess(AppInviteDialog.Result result) {
            listener.onInviteComplete();
        }

        @Override
        public void onCancel() {
            listener.onInviteError(0);
        }

        @Override
        public void onError(FacebookException e) {
            listener.onInviteError(1);
        }
    };

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        // Returns false before setup has created the manager, so the caller can treat the result
        // as unhandled.
        return callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
