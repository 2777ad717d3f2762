/*
 * Checks that myTJSONData reads every field of a server answer and gives empty defaults for lines
 * that are not a usable JSON object.
 */
package net.sytelix.maussk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Antworten lesen
@RunWith(RobolectricTestRunner.class)
public class myTJSONDataTest {

    @Test
    public void getterLesenAntwort() {
        // A leading space and the trailing CR that ends each server line must not stop parsing;
        // DATEI arrives as the string 1234 yet reads as the int 1234.
        myTJSONData jd = new myTJSONData(" {\"ANTWORT\":\"ok\",\"BENUTZER\":\"lehrer\",\"REG\":\"r\",\"GESPERRT\":true,"
                + "\"DATEI\":\"1234\",\"PASS\":\"p\",\"TOKEN\":\"T\",\"LMN7\":true,\"CRYPT\":true,\"TOKENTIME\":600}\r");
        assertEquals("ok", jd.getAntwort());
        assertEquals("lehrer", jd.getBenutzer());
        assertEquals("r", jd.getREG());
        assertTrue(jd.getGeperrt());
        assertEquals(1234, jd.getFileSize());
        assertEquals("p", jd.getPass());
        assertEquals("T", jd.getToken());
        assertTrue(jd.getLMN7());
        assertTrue(jd.getCRYPT());
        assertEquals(600, jd.getTokentime());
        // setPass changes the value that getString writes back out.
        jd.setPass("*");
        assertEquals("*", new myTJSONData(jd.getString()).getPass());
    }

    @Test
    public void keinJsonObjektGibtLeereWerte() {
        // A plain word, broken JSON and even an empty object all count as invalid and give empty,
        // zero or false values.
        for (String s : new String[] {"STARTE", "{kaputt", "{\"A\":}", "{}"}) {
            myTJSONData jd = new myTJSONData(s);
            assertFalse(jd.isValid);
            assertEquals("", jd.getAntwort());
            assertEquals(0, jd.getFileSize());
            assertFalse(jd.getGeperrt());
            assertEquals("", jd.getString());
        }
        // A valid object without TOKEN, LMN7 or TOKENTIME gives an empty string, false and 0.
        myTJSONData leer = new myTJSONData("{\"ANTWORT\":\"x\"}");
        assertEquals("", leer.getToken());
        assertFalse(leer.getLMN7());
        assertEquals(0, leer.getTokentime());
    }
}
