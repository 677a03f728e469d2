package com.crashlytics.android.ndk;

/** Stand-in for the Crashlytics NDK kit (not served): Fabric only logs that it started. */
public class CrashlyticsNdk {
}
