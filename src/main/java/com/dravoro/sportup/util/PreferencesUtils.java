/*
 * Reads typed values from the default shared preferences, each key taken from a string resource
 * id, returning defaultValue when the key is absent.
 */
package com.dravoro.sportup.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the default shared preferences under keys held in string resources.
 */
public class PreferencesUtils {

	public static boolean getBoolean(Context context, int keyId, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(keyId), defaultValue);
	}

	public static String getString(Context context, int keyId, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(keyId), defaultValue);
	}
}
