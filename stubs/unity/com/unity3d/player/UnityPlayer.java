// Stand-in for the Unity engine's UnityPlayer: the engine is not rebuilt here. It only shows
// which message the Android side hands to which scene object and method.
package com.unity3d.player;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}
}
