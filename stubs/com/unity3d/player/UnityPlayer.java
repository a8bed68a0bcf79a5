/*
 * Stand-in for Unity's UnityPlayer, which comes with the Unity engine that loads this plug-in and
 * can't be had here. It delivers nothing to a game: each message is printed as one line, so that
 * a run can be read.
 */
package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " : " + message);
    }
}
