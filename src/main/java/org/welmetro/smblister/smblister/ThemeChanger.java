package org.welmetro.smblister.smblister;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThemeChanger {

	/**
	 * Theme index applied to each activity at creation, keyed by the activity's hashCode.
	 */
	private static Map<Integer, Integer> act2themeIdx = Collections.synchronizedMap(new HashMap<Integer, Integer>());

	public static void onCreateApplyTheme(Activity activity, int[] themes) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		//read selected theme idx
		String themeIdxStr = sharedPref.getString("guiThemeIndex", "1");
		// The index is stored as a string. A non-numeric value makes parseInt throw. The default
		// "1" picks the second theme in the array.
		int themeIdx = Integer.parseInt(themeIdxStr);
		//check that it belongs to reasonable range
		if (themeIdx < 0 || themeIdx >= themes.length) {
			themeIdx = 0;
		}
		if (themeIdx >= themes.length) {
			themeIdx = themes.length - 1;
		}
		//---------------------------------------------------
		//set the theme to activity
		activity.setTheme(themes[themeIdx]);
		//---------------------------------------------------
		act2themeIdx.put(activity.hashCode(), themeIdx);
	}
	
	/**
	 * @param activity activity to be re-created with actual theme
	 */
	public static void reApplyWithNewThemeIndex(Activity activity, int vNewThemeIdx) {
		Integer obj = act2themeIdx.get(activity.hashCode());
		// Activities never themed through onCreateApplyTheme are ignored.
		if (obj == null) return;
		int curThemeIdx = obj;
		//check whether theme was changed
		if (vNewThemeIdx != curThemeIdx) {
			//store into settings
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor ed = sharedPref.edit();
			// The value must stay a string, because onCreateApplyTheme reads it with getString.
			String themeIdxStr = Integer.toString(vNewThemeIdx);
			ed.putString("guiThemeIndex", themeIdxStr);
			// The commit is synchronous so the recreated activity reads the new index.
			ed.commit();
			//---------------------------------------------------
			//recreate the activity, to apply newly set theme
			activity.recreate();
		}
	}

}
