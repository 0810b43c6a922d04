// Stand-in for Flurry's analytics SDK, which no registry serves: it keeps the two calls that
// GlobalContext makes and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	private static boolean logEnabled;

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void init(Context context, String apiKey) {
		if (logEnabled) {
			android.util.Log.i("FlurryAgent", "analytics stand-in: nothing is sent");
		}
	}
}
