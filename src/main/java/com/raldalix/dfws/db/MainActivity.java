package com.raldalix.dfws.db;

import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start. Sets up Facebook, billing and XG push for the game's scripts, and hands the
 * activity's results and lifecycle on to them.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called for its effect: the handler is created now, before any script calls it.
        FacebookHandler.getInstance(this);
        // Setup only starts here. Its answer arrives later on the main thread.
        IabForUnity.InitGoogleIab(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        XgPush.getInstance(this).XgActivityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        XgPush.getInstance(this).XgActivityStoped();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        XgPush.getInstance(this).NewsetIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing purchase flow and the Facebook login both come back here.
        if (!IabForUnity.GetInstnce(this).handleActivityResult(requestCode, resultCode, data)) {
            // Only a result that the billing helper does not claim reaches the Facebook login
            // callbacks.
            FacebookHandler.getInstance(this).GetLoginCallbackMgr().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Both are released before super.onDestroy runs.
        FacebookHandler.getInstance(this).onDestroy();
        IabForUnity.Dispose();
        super.onDestroy();
    }
}
