// Stand-in for the Unity engine's player class: only what the plugin calls. In a game Unity brings
// the real one; here whoever plays Unity's part sets currentActivity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;

	/**
	 * Unity delivers the message to a method of a scene object; here it is printed as one line.
	 */
	public static void UnitySendMessage( String gameObject, String methodName, String message )
	{
		System.out.println( "UnitySendMessage: " + gameObject + "." + methodName + "(" + message + ")" );
	}
}
