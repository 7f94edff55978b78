// Stand-in for Unity's UnityPlayer, the host that loads this plug-in: in a game Unity supplies it.
// It holds only what the fragment uses, and writes each message for Unity to the Android log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnitySendMessage", gameObject + "." + methodName + ": " + message);
    }
}
