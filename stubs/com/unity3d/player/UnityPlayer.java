/*
 * Stand-in for the Unity engine's UnityPlayer, which a Unity game exported for Android brings.
 * It only logs each message that it is asked to send to a game object.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Only logs; Unity's own UnitySendMessage calls the named method on the named game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
