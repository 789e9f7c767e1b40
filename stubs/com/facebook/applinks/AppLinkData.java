/*
 * Stand-in for the Facebook SDK's com.facebook.applinks.AppLinkData. The Facebook SDK (a sign-in
 * service) is served by no registry here, and the sign-in service itself is not rebuilt: no app
 * was installed from a link here, so the fetch answers that there is no deferred app link.
 */
package com.facebook.applinks;

import android.content.Context;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData() {
    }

    public static void fetchDeferredAppLinkData(Context context,
            CompletionHandler completionHandler) {
        // The handler runs at once on the calling thread; the SDK calls it later from a background
        // thread, after asking its server.
        completionHandler.onDeferredAppLinkDataFetched(null);
    }
}
