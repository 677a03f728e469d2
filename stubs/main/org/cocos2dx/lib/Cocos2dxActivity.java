package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's activity: no GL view and no native library. It logs the
 * lifecycle, and runOnGLThread runs each task in order on the main thread, standing in for the GL
 * thread.
 */
public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, getClass().getSimpleName() + " created in " + getApplication().getClass().getSimpleName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, getClass().getSimpleName() + " started");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, getClass().getSimpleName() + " resumed");
    }

    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
