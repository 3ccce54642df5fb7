/*
 * Holds process-wide player settings in static fields and keeps some of them in a private
 * SharedPreferences file. refreshPreferences is the entry point. On the first call it only loads;
 * on later calls it first writes the current in-memory values back, then reloads them. The
 * listening address and project id are read and written only while debugUnlocked is set.
 * checkDebugUnlock recomputes that flag from the stored debugUnlock text during each load.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class AppSettings {


	static String jsonListeningIp = "234.1.1.99";
	static String jsonListeningIpFallback = "234.1.1.99";

	static int vogoEventsProjectId = 0;

	static int roamingThreshold = 5;
	static int rssiLimit = -70;

	static boolean roamingEnabled = false;

	static int currentRssi = 0;

	public static final int brandColor = Color.rgb(34, 133, 182);

	static int debugMode =0;

	public static int[] debugOptions = new int[] {
			1, -1, 0, 0
	};

    public static String[] tagFilters = new String[] {};

	public static boolean loggingToFile = false;

	public static String logcatArgs = "";

	public static boolean showNotifications = true;

	public static boolean debugUnlocked = false;
	public static String debugUnlock = "";

	static boolean hasShownBackgroundNotification = false;

	/**
	 * Set by the first load; until then refreshPreferences skips saving, so the static defaults
	 * never overwrite stored values.
	 */
	private static boolean initialized = false;

	private static void loadPreferences(Context c)
	{
		initialized = true;

		SharedPreferences prefs = c.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);

		loggingToFile = prefs.getBoolean("loggingToFile", false);
		logcatArgs = prefs.getString("logcatArgs", "");
		hasShownBackgroundNotification = prefs.getBoolean("hasShownBackgroundNotification", false);
		debugUnlock = prefs.getString("debugUnlock", "");

		// Must run before the branch below, because the flag it sets decides whether the
		// debug-only values are read.
		checkDebugUnlock();

		if (debugUnlocked)
		{
			jsonListeningIp = prefs.getString("myJsonListeningIp", jsonListeningIp);
			jsonListeningIpFallback = prefs.getString("myJsonListeningIp", jsonListeningIpFallback);
			vogoEventsProjectId = prefs.getInt("myVogoEventsProjectId", vogoEventsProjectId);
		}
	}

	/**
	 * Save comes before load so that changes made to the static fields since the last load survive
	 * the reload.
	 */
	static void refreshPreferences(Context c)
	{
		if (initialized)
		{
			savePreferences(c);
		}

		loadPreferences(c);
	}

	private static void savePreferences(Context c)
	{
		SharedPreferences prefs = c.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("loggingToFile", loggingToFile);
		editor.putString("logcatArgs", logcatArgs);

		editor.putBoolean("hasShownBackgroundNotification", hasShownBackgroundNotification);

		editor.putString("debugUnlock", debugUnlock);

		if (debugUnlocked)
		{
			editor.putString("myJsonListeningIp", jsonListeningIp);
			editor.putInt("myVogoEventsProjectId", vogoEventsProjectId);
		}

		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a load right after sees the new values.
		editor.apply();
	}

	static void checkDebugUnlock()
	{
		String unlockWord = "4dbe879835553664685a1eb1baf6baa4";

		// The flag is true only when the MD5 hex of debugUnlock matches the constant, compared
		// case-insensitively.
		debugUnlocked = PlayerUtils.md5Hex(debugUnlock).equalsIgnoreCase(unlockWord);
	}
}
