/*
 * Shows the app's preference screen from an XML resource, keeps each preference's summary in step
 * with its stored value, and reacts to edits. onCreate applies the theme, wires the cache-clear
 * and upgrade-purchase clicks, then fills every summary. onResume and onPause register and
 * unregister the change listener, so edits are only handled while the screen is active. The static
 * owner, when set, lets this screen reset the main activity's directory or start its purchase
 * flow, and updateGUI refreshes enabled states and derived summaries after changes.
 */
package org.welmetro.smblister.smblister;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.welmetro.smblister.smblister.cache.CacheDB;
import org.welmetro.smblister.smblister.smb.SmbFileUtils;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Static link to the main activity; it stays null unless assigned elsewhere, and every use
	 * here checks for null first.
	 */
	static public MainActivity owner;

	public SettingsActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the views built during creation use it;
		// the array position matches the index stored under guiThemeIndex.
		ThemeChanger.onCreateApplyTheme(this, 
				new int[] {R.style.AppTheme, R.style.AppThemeDark} );
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);
		
		// Clearing only happens from the positive button of the confirmation dialog, which also
		// shows the current DB info.
		findPreference("viewClearCache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				//ask first to be really sure
				new AlertDialog.Builder(SettingsActivity.this)
					.setTitle("Are you sure?")
					.setMessage("Do you really want to delete all locally cached files meta-info, download from i-net by this app?\n(" +
						CacheDB.getInstance().toDbInfoString() + ')' +
						"\nYour actual files will not be affected.")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//clear the cache now
							if (CacheDB.getInstance().clearAll()) {
								Toast.makeText(SettingsActivity.this, "Cache DB cleared", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(SettingsActivity.this, "Failed to clear Cache DB!", Toast.LENGTH_LONG).show();
							}
							// Refreshes the cache summary whether or not clearing succeeded.
							updateGUI();
						}
					})
					.setNegativeButton(android.R.string.no, null).show();

				return true;
			}
		});
		
		findPreference("adHideAds").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				if (preference.getKey().equals("adHideAds")) {
					if (owner == null) {
						// Without an owner the click is reported as unhandled and nothing else
						// happens.
						return false;
					}
					owner.purchaseUpgradeProduct();
					// Closes settings so the purchase flow continues in the main activity.
					finish();
					return true;
				}
				return false;
			}
		});

		initSummary(getPreferenceScreen());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so changes are only received while this screen is
		// resumed.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
		if ("smbRootDir".equals(key)) {
			Preference updPref = findPreference(key);
			
			//make sure all dir is proper SMB
			String newDir = sharedPreferences.getString(key, "smb://");
			String fixedDir = SmbFileUtils.fixSmbPath(newDir);
			boolean wasChanged = !newDir.isEmpty() && !newDir.equals(fixedDir);
			if (wasChanged) {
				//fix it
				SharedPreferences.Editor ed = sharedPreferences.edit();
				ed.putString(key, fixedDir);
				ed.commit();
			} else if (owner != null) {
				//change root for current Main activity, once the stored value is the fixed one
				owner.resetCurrentDir();
			}
			
			//change summary
			updPref.setSummary(!newDir.isEmpty() ? fixedDir : "smb://");
		} else if ("guiThemeIndex".equals(key)) {
			//recreate to apply new theme
			recreate();
		} else {
			//change summary
			updatePrefSummary(findPreference(key));
		}
		// Runs after every handled key so enabled states and the cache summary stay current.
		updateGUI();
	}
	
    /**
     * Walks groups recursively and sets summaries only on leaf preferences.
     */
    private void initSummary(Preference p) {
    	if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
            	initSummary(pGrp.getPreference(i));
            }
        } else {
        	updatePrefSummary(p);
        }
    	// Called for every visited preference, groups included, so it runs many times during the
    	// first fill.
    	updateGUI();
    }

    private void updatePrefSummary(Preference p) {
    	if (p instanceof ListPreference) {
    		p.setSummary(((ListPreference)p).getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // Titles containing "password" in any case get masked: a value "abc" shows as "***",
            // and a null value leaves the summary unchanged.
            if (p.getTitle().toString().toLowerCase().contains("password")) {
            	String pass = editTextPref.getText();
            	if (pass != null) {
            		p.setSummary(pass.replaceAll(".", "*"));
            	}
            } else {
            	p.setSummary(editTextPref.getText());
            }
        }
        if (p instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiPref = (MultiSelectListPreference) p;
            // Shows the selected set's string form, for example "[a, b]".
            p.setSummary(String.valueOf(multiPref.getValues()));
        }
    }
    
    private void updateGUI() {
    	SharedPreferences sharedPref = getPreferenceScreen().getSharedPreferences();
    	//smb user info enabled from anon toggle
    	boolean anon = sharedPref.getBoolean("smbAnonAccess", true);
		this.findPreference("smbUserName").setEnabled(!anon);
		this.findPreference("smbUserPassword").setEnabled(!anon);
		//purchase button enabled depending whether was purchased previously
		boolean hide = sharedPref.getBoolean("adHideAds", false);
		// Once the purchase flag is true, the button is disabled and shows the thank-you summary.
		this.findPreference("adHideAds").setEnabled(!hide);
        if (hide) {
            this.findPreference("adHideAds").setSummary("Thanks for becoming Premium User and supporting the App!");
        }
        //cache clear button summary with DB size info
    	this.findPreference("viewClearCache").setSummary(
    		"Delete locally cached file info and posters. (" +
    			CacheDB.getInstance().toDbInfoString() + ')'
    		);
    	//application version info
    	this.findPreference("viewAppVersion").setSummary(sharedPref.getString("appVersion", "n/a"));
    }

}
