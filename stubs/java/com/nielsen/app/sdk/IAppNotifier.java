/*
 * Stand-in for Nielsen's App SDK (com.nielsen.app.sdk): the notifier an app may hand to AppSdk.
 */
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int code, String description);
}
