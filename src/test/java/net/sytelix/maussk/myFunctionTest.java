/*
 * Robolectric tests of the static helpers in myFunction: request building, password encoding and
 * masking, pair reordering, and the server address helpers. These helpers read static fields, so
 * setUp restores user, password, token, keys and useServerKey before every test.
 */
package net.sytelix.maussk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class myFunctionTest {

    @Before
    public void setUp() {
        myFunction.myBenutzer = "lehrer";
        myFunction.myPass = "geheim";
        myFunction.myToken = "";
        myFunction.myKey = "";
        myFunction.mdPass = "";
        myFunction.useServerKey = true;
    }

    // Anfragen, wie getServerJson sie baut
    @Test
    public void getServerJsonBautAnfragen() throws Exception {
        JSONObject auth = new JSONObject(myFunction.getServerJson("AUTH", "", ""));
        assertEquals("AUTH", auth.getString("BEFEHL"));
        assertEquals("lehrer", auth.getString("BENUTZER"));
        // PASS is not the plain password; with useServerKey on, it decodes back with an empty key.
        assertEquals("geheim", myFunction.deCrypt(auth.getString("PASS"), ""));

        // Once a token is stored, other requests carry TOKEN instead of PASS, while AUTH still
        // sends PASS.
        myFunction.myToken = "T1";
        JSONObject sper = new JSONObject(myFunction.getServerJson("SPER", "r101", "Test"));
        assertEquals("r101", sper.getString("RAUM"));
        assertEquals("Test", sper.getString("TEXT"));
        assertEquals("T1", sper.getString("TOKEN"));
        assertFalse(sper.has("PASS"));
        assertTrue(new JSONObject(myFunction.getServerJson("AUTH", "", "")).has("PASS"));

        // For UDAT the room argument becomes the integer DATEI and the text argument becomes
        // DATEINAME, with no RAUM; the upload in MainActivity relies on this.
        JSONObject udat = new JSONObject(myFunction.getServerJson("UDAT", "12", "a.txt"));
        assertEquals(12, udat.getInt("DATEI"));
        assertEquals("a.txt", udat.getString("DATEINAME"));
        assertFalse(udat.has("RAUM"));

        JSONObject gclr = new JSONObject(myFunction.getServerJson("GCLR", "r101", ""));
        // GCLR carries no credentials at all.
        assertFalse(gclr.has("BENUTZER") || gclr.has("PASS") || gclr.has("TOKEN"));
    }

    @Test
    public void weitereAnfragen() throws Exception {
        // With no token stored, getServerJson2 keeps PASS and puts its third argument into RAUM2.
        JSONObject j2 = new JSONObject(myFunction.getServerJson2("AARA", "r1", "r2"));
        assertEquals("r2", j2.getString("RAUM2"));
        assertTrue(j2.has("PASS"));
        myFunction.myToken = "T1";
        JSONObject j7 = new JSONObject(myFunction.getServerJson7("LOGG", "r1", "", "a,b"));
        assertEquals("a,b", j7.getString("USERLIST"));
        assertEquals("T1", j7.getString("TOKEN"));
        // getMDJson sends mdPass through vtr, so abcdef becomes efcdab.
        myFunction.mdPass = "abcdef";
        assertEquals("efcdab", new JSONObject(myFunction.getMDJson("LPRN", "x")).getString("PASS"));
    }

    @Test
    public void verschluesselnUndZurueck() {
        String c = myFunction.enCrypt("geheim", "k3y");
        // The key changes the result, and deCrypt with the same key restores the password.
        assertNotEquals(myFunction.enCrypt("geheim", ""), c);
        assertEquals("geheim", myFunction.deCrypt(c, "k3y"));
        // With useServerKey off, enCrypt returns the password unchanged.
        myFunction.useServerKey = false;
        assertEquals("geheim", myFunction.enCrypt("geheim", ""));
        // Input that cannot be decoded gives the text Dekodierungsfehler rather than an exception.
        assertEquals("Dekodierungsfehler", myFunction.deCrypt("a", ""));
    }

    @Test
    public void vtrUndOhnePass() throws Exception {
        // vtr reverses the order of two-character pairs and keeps an odd last character at the
        // end. abcde splits into ab, cd and e and gives cdabe; abc has a single pair and stays
        // abc.
        assertEquals("efcdab", myFunction.vtr("abcdef"));
        assertEquals("cdabe", myFunction.vtr("abcde"));
        assertEquals("abc", myFunction.vtr("abc"));
        String masked = myFunction.ohnePass("{\"BEFEHL\":\"AUTH\",\"PASS\":\"geheim\"}");
        // ohnePass replaces the PASS value with * and leaves a request without PASS as it is.
        assertEquals("*", new JSONObject(masked).optString("PASS"));
        assertEquals("{\"BEFEHL\":\"GINF\"}", myFunction.ohnePass("{\"BEFEHL\":\"GINF\"}"));
    }

    // Serveradresse
    @Test
    public void serverAdresse() {
        assertTrue(myFunction.validIP("127.0.0.1"));
        // Rejected here are the all-zero address, an octet above 255 and an address with only
        // three parts.
        assertFalse(myFunction.validIP("0.0.0.0"));
        assertFalse(myFunction.validIP("256.1.1.1"));
        assertFalse(myFunction.validIP("1.2.3"));
        String ip = myFunction.getServerIP();
        assertTrue(ip, ip.matches("10\\.\\d+\\.1\\.1"));
        // getLocalIpAddress may list several addresses separated by commas; unless one starts with
        // 10. or 172.16., the fallback must be exactly 10.16.1.1.
        if (!myFunction.getLocalIpAddress().matches("(^|.*,)(10\\.|172\\.16\\.).*"))
            assertEquals("10.16.1.1", ip);
        assertEquals(12, myFunction.parseInteger("12", 7));
        // A string that does not parse gives the supplied default.
        assertEquals(7, myFunction.parseInteger("x", 7));
        assertTrue(myFunction.getFreeHEAP() > 0);
    }
}
