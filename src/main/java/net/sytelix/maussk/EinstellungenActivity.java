/*
 * Shows a settings screen built from the preferences XML and keeps each entry's summary showing
 * its current value. onCreate looks up ten preferences by key and registers the activity as their
 * change listener. It then reads the stored values from the default shared preferences and passes
 * each through onPreferenceChange once, so the summaries are filled before the user edits
 * anything. Later edits go through the same method.
 */
package net.sytelix.maussk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Set;

public class EinstellungenActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      addPreferencesFromResource(R.xml.preferences);
		  Toast.makeText(this, "Einstellungen-Activity gestartet.", Toast.LENGTH_SHORT).show();	  
		  Toast.makeText(this, "Zurück mit Back-Button.", Toast.LENGTH_SHORT).show();
		  
	      // Each key must match an entry in R.xml.preferences, because the found objects are used
	      // again below for listener registration and for getKey().
	      Preference scalierungPref = findPreference("scalierung_key");
	      Preference buttonzeilePref = findPreference("buttonzeile_key");
	      Preference uhrPref = findPreference("uhr_key");
	      Preference buttonlayoutPref = findPreference("button_layout_key");
	      Preference getinfoPref = findPreference("getinfo_key");
	      Preference getloginPref = findPreference("getlogin_key");
	      Preference getscreenPref = findPreference("getscreen_key");
	      Preference screenWPref = findPreference("screen_w_key");
	      Preference screenHPref = findPreference("screen_h_key");
	      Preference zweispaltenPref = findPreference("spalten_key");     
	      
	      // After registration, every user edit of these ten entries calls onPreferenceChange
	      // below.
	      scalierungPref.setOnPreferenceChangeListener(this);
	      buttonzeilePref.setOnPreferenceChangeListener(this);
	      uhrPref.setOnPreferenceChangeListener(this);
	      buttonlayoutPref.setOnPreferenceChangeListener(this);
	      getinfoPref.setOnPreferenceChangeListener(this);
	      getloginPref.setOnPreferenceChangeListener(this);
	      getscreenPref.setOnPreferenceChangeListener(this);
	      screenWPref.setOnPreferenceChangeListener(this);
	      screenHPref.setOnPreferenceChangeListener(this);
	      zweispaltenPref.setOnPreferenceChangeListener(this);

	      // Preferences holen
	      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

	      // The second arguments are only display fallbacks. When nothing is stored yet, the
	      // summary shows, for example, "100" for scaling or "auto" for columns, and nothing is
	      // written back.
	      String gespeicherteScalierung = sharedPrefs.getString(scalierungPref.getKey(), "100");	      
	      String gespeicherteButtonZeile = sharedPrefs.getString(buttonzeilePref.getKey(), "3");
	      Boolean gespeicherteUhr = sharedPrefs.getBoolean(uhrPref.getKey(), true);
	      // The button layout is stored as a string set, so its summary becomes the set's toString
	      // form, such as "[a, b]".
	      Set<String> gespeicherteButtonLayout = sharedPrefs.getStringSet(buttonlayoutPref.getKey(), null);
	      Boolean gespeicherteGetinfo = sharedPrefs.getBoolean(getinfoPref.getKey(), true);
	      Boolean gespeicherteGetlogin = sharedPrefs.getBoolean(getloginPref.getKey(), true);
	      Boolean gespeicherteGetscreen = sharedPrefs.getBoolean(getscreenPref.getKey(), false);
	      String gespeicherteScreenW = sharedPrefs.getString(screenWPref.getKey(), "200");	      
	      String gespeicherteScreenH = sharedPrefs.getString(screenHPref.getKey(), "150");	      
	      String gespeicherteZweiSpalten = sharedPrefs.getString(zweispaltenPref.getKey(), "auto");	      
	      
	      // These are direct calls, not framework callbacks, so they only set summaries: the
	      // returned true is ignored and nothing is persisted.
	      onPreferenceChange(scalierungPref, gespeicherteScalierung);
	      onPreferenceChange(buttonzeilePref, gespeicherteButtonZeile);
	      onPreferenceChange(uhrPref, gespeicherteUhr);
	      onPreferenceChange(buttonlayoutPref, gespeicherteButtonLayout);
	      onPreferenceChange(getinfoPref, gespeicherteGetinfo);
	      onPreferenceChange(getloginPref, gespeicherteGetlogin);
	      onPreferenceChange(getscreenPref, gespeicherteGetscreen);
	      onPreferenceChange(screenWPref, gespeicherteScreenW);	      
	      onPreferenceChange(screenHPref, gespeicherteScreenH);	      
	      onPreferenceChange(zweispaltenPref, gespeicherteZweiSpalten);

	  }

	  /**
	   * Puts the value's text into the summary, so booleans appear as "true" or "false". Returning
	   * true tells the framework to accept and store the new value.
	   */
	  @Override
	  public boolean onPreferenceChange(Preference preference, Object value) {
	      preference.setSummary(value.toString());
	      return true;
	  }
  }
