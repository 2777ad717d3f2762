/*
 * Shows the expert settings screen from R.xml.expert, covering sixteen entries for server address,
 * timeouts, intervals, colour model, proxy, SSL, debugging and password saving. It follows the
 * same sequence as the ordinary settings screen. Each preference is found by key and this activity
 * is registered as its change listener. The stored value is read with a fallback and pushed
 * through onPreferenceChange once, so every summary shows the current value. User edits later
 * update the summary through the same method and are accepted unchanged.
 */
package net.sytelix.maussk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class ExpertActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      addPreferencesFromResource(R.xml.expert);
		  Toast.makeText(this, "Einstellungen-Activity gestartet.", Toast.LENGTH_SHORT).show();
		  Toast.makeText(this, "Zurück mit Back-Button.", Toast.LENGTH_SHORT).show();

		  // The keys must exist in R.xml.expert, since each found object is used for the listener
		  // registration and for getKey() below.
		  Preference serveripPref = findPreference("server_ip_key");
		  Preference c_timeoutPref = findPreference("client_timeout_key");
		  Preference c_timeout2Pref = findPreference("client_timeout2_key");
		  Preference s_timeoutPref = findPreference("server_timeout_key");
		  Preference s_timeout2Pref = findPreference("server_timeout2_key");
		  Preference debugPref = findPreference("debug_key");
		  Preference savePassPref = findPreference("savepass_key");
		  Preference vnccolormodelPref = findPreference("vnc_colormodel_key");
		  Preference s_intervallPref = findPreference("server_intervall_key");
		  Preference c_intervallPref = findPreference("client_intervall_key");
		  Preference serverproxyPref = findPreference("serverproxy_key");
		  Preference useSSLPref = findPreference("usessl_key");
		  Preference useserverkeyPref = findPreference("useserverkey_key");
		  Preference showtimeoutPref = findPreference("showtimeout_key");
		  Preference gcPref = findPreference("gc_key");
		  Preference debug2Pref = findPreference("debug2_key");

		  // Registering before the summaries are filled lets later user edits reach
		  // onPreferenceChange and refresh the summary.
		  serveripPref.setOnPreferenceChangeListener(this);
		  c_timeoutPref.setOnPreferenceChangeListener(this);
		  c_timeout2Pref.setOnPreferenceChangeListener(this);
		  s_timeoutPref.setOnPreferenceChangeListener(this);
		  s_timeout2Pref.setOnPreferenceChangeListener(this);
		  debugPref.setOnPreferenceChangeListener(this);
		  savePassPref.setOnPreferenceChangeListener(this);
		  vnccolormodelPref.setOnPreferenceChangeListener(this);
		  s_intervallPref.setOnPreferenceChangeListener(this);
		  c_intervallPref.setOnPreferenceChangeListener(this);
		  serverproxyPref.setOnPreferenceChangeListener(this);
		  useSSLPref.setOnPreferenceChangeListener(this);
		  useserverkeyPref.setOnPreferenceChangeListener(this);
		  showtimeoutPref.setOnPreferenceChangeListener(this);
		  gcPref.setOnPreferenceChangeListener(this);
		  debug2Pref.setOnPreferenceChangeListener(this);

		  // Preferences holen
	      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	      
	      // Most string fallbacks here are empty. When a value has never been stored, the summary
	      // is therefore blank rather than showing a default.
	      String gespeicherteServerIP = sharedPrefs.getString(serveripPref.getKey(), "");
	      String gespeicherteTimeout = sharedPrefs.getString(c_timeoutPref.getKey(), "");
	      String gespeicherteTimeout2 = sharedPrefs.getString(c_timeout2Pref.getKey(), "");
	      String gespeicherteSTimeout = sharedPrefs.getString(s_timeoutPref.getKey(), "");
	      String gespeicherteSTimeout2 = sharedPrefs.getString(s_timeout2Pref.getKey(), "");
	      // Boolean entries read with false as fallback show "false" in their summary until the
	      // user changes them.
	      Boolean gespeicherteDebug = sharedPrefs.getBoolean(debugPref.getKey(), false);
	      Boolean gespeicherteSavePass = sharedPrefs.getBoolean(savePassPref.getKey(), false);
	      String gespeicherteVNCcolormodel = sharedPrefs.getString(vnccolormodelPref.getKey(), "");
	      String gespeicherteSIntervall = sharedPrefs.getString(s_intervallPref.getKey(), "");
	      String gespeicherteCIntervall = sharedPrefs.getString(c_intervallPref.getKey(), "");
	      Boolean gespeicherteServerproxy = sharedPrefs.getBoolean(serverproxyPref.getKey(), false);
	      Boolean gespeicherteUseSSL = sharedPrefs.getBoolean(useSSLPref.getKey(), false);
	      // This is the only boolean here that falls back to true, so an unset server-key option
	      // is displayed as "true".
	      Boolean gespeicherteUseServerKey = sharedPrefs.getBoolean(useserverkeyPref.getKey(), true);
	      Boolean gespeicherteShowTimeout = sharedPrefs.getBoolean(showtimeoutPref.getKey(), false);
	      Boolean gespeicherteGC = sharedPrefs.getBoolean(gcPref.getKey(), false);
	      // The second debug entry is stored as a string rather than a boolean, with "0" shown
	      // when nothing is stored.
	      String gespeicherteDebug2 = sharedPrefs.getString(debug2Pref.getKey(), "0");

	      // These direct calls only write summaries. Their return value is discarded and no
	      // preference is saved by them.
	      onPreferenceChange(serveripPref, gespeicherteServerIP);	      
	      onPreferenceChange(c_timeoutPref, gespeicherteTimeout);	      
	      onPreferenceChange(c_timeout2Pref, gespeicherteTimeout2);	      
	      onPreferenceChange(s_timeoutPref, gespeicherteSTimeout);	      
	      onPreferenceChange(s_timeout2Pref, gespeicherteSTimeout2);	      
	      onPreferenceChange(debugPref, gespeicherteDebug);	      
	      onPreferenceChange(savePassPref, gespeicherteSavePass);	      
	      onPreferenceChange(vnccolormodelPref, gespeicherteVNCcolormodel);	      
	      onPreferenceChange(s_intervallPref, gespeicherteSIntervall);
	      onPreferenceChange(c_intervallPref, gespeicherteCIntervall);
	      onPreferenceChange(serverproxyPref, gespeicherteServerproxy);
	      onPreferenceChange(useSSLPref, gespeicherteUseSSL);
	      onPreferenceChange(useserverkeyPref, gespeicherteUseServerKey);
	      onPreferenceChange(showtimeoutPref, gespeicherteShowTimeout);
	      onPreferenceChange(gcPref, gespeicherteGC);
	      onPreferenceChange(debug2Pref, gespeicherteDebug2);
	  }

	  /**
	   * Uses the value's toString as the summary and returns true, so the framework keeps whatever
	   * the user entered without checking it.
	   */
	  @Override
	  public boolean onPreferenceChange(Preference preference, Object value) {
	      preference.setSummary(value.toString());
	      return true;
	  }
  }
