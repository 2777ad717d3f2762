/*
 * Robolectric tests that both preference screens show each stored value as its summary and update
 * the summary through their change listener.
 */
package net.sytelix.maussk;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Beide Einstellungs-Bildschirme zeigen die gespeicherten Werte als Summary
@RunWith(RobolectricTestRunner.class)
public class EinstellungenTest {

    private void pruefe(PreferenceActivity a, String[] keys, String aenderKey) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
        // getAll returns null for a key never stored, and String.valueOf turns that into the text
        // null. So every listed key must already have been stored by the screen itself, like
        // spalten_key with auto, which the test never writes.
        for (String key : keys)
            assertEquals(key, String.valueOf(sp.getAll().get(key)), a.findPreference(key).getSummary());
        Preference p = a.findPreference(aenderKey);
        // The listener is called directly with a value that is never saved, so the new summary
        // must come from the listener, not from the stored preference.
        p.getOnPreferenceChangeListener().onPreferenceChange(p, "321");
        assertEquals("321", p.getSummary());
    }

    @Test
    public void einstellungenZeigtWerte() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("scalierung_key", "120").commit();
        // setup drives the lifecycle through resume, by which point the summaries must already be
        // filled.
        EinstellungenActivity a = Robolectric.buildActivity(EinstellungenActivity.class).setup().get();
        assertEquals("120", a.findPreference("scalierung_key").getSummary());
        assertEquals("auto", a.findPreference("spalten_key").getSummary());
        pruefe(a, new String[] {"scalierung_key", "buttonzeile_key", "uhr_key", "button_layout_key",
                "getinfo_key", "getlogin_key", "getscreen_key", "screen_w_key", "screen_h_key", "spalten_key"},
                "screen_w_key");
    }

    @Test
    public void expertZeigtWerte() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("server_ip_key", "127.0.0.1").putBoolean("usessl_key", true).commit();
        ExpertActivity a = Robolectric.buildActivity(ExpertActivity.class).setup().get();
        assertEquals("127.0.0.1", a.findPreference("server_ip_key").getSummary());
        assertEquals("true", a.findPreference("usessl_key").getSummary());
        // The test never writes useserverkey_key, so true is the value the screen stores by
        // default, the same default that leseEinstellungen uses.
        assertEquals("true", a.findPreference("useserverkey_key").getSummary());
        pruefe(a, new String[] {"server_ip_key", "client_timeout_key", "client_timeout2_key", "server_timeout_key",
                "server_timeout2_key", "debug_key", "savepass_key", "vnc_colormodel_key", "server_intervall_key",
                "client_intervall_key", "serverproxy_key", "usessl_key", "useserverkey_key", "showtimeout_key",
                "gc_key", "debug2_key"}, "client_timeout_key");
    }
}
