package com.crashlytics.android;

/** Stand-in for the Crashlytics kit (not served): Fabric only logs that it started. */
public class Crashlytics {
}
