// Stand-in for Fabric Crashlytics (com.crashlytics:crashlytics). There is no crash-report server
// behind it: nothing is sent anywhere.
package com.crashlytics.android;

public class Crashlytics {

    /**
     * Prints the stack trace to standard error instead of reporting it.
     */
    public static void logException(Throwable throwable) {
        throwable.printStackTrace();
    }
}
