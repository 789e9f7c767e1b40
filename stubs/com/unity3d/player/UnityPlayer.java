/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). The engine itself is
 * not rebuilt: this view shows nothing of a scene, and a message sent to the game's scripts is
 * written to the log under the tag "Unity" as "gameObject.method(text)", where a run reads what the
 * game would hear.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.i(TAG, gameObject + "." + method + "(" + text + ")");
    }

    /** The engine pauses its loop here; the stand-in has no loop. */
    public void pause() {
    }

    /** The engine resumes its loop here; the stand-in has no loop. */
    public void resume() {
    }

    /** The engine shuts down here; the stand-in has nothing to shut down. */
    public void quit() {
    }
}
