package net.sytelix.maussk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import mausdienst.Mausdienst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Die vier Auftraege gegen den Mausdienst-Stand-in, der hier im Test-JVM laeuft; das Menue oeffnet Einstellungen und Expert
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Relative to the working directory; the server writes uploads here, so dateiKommtGanzAn can
     * read back what arrived.
     */
    static final File UPLOADS = new File("target/uploads-test");
    MainActivity a;

    @Before
    public void starte() throws Exception {
        // die Clients pruefen das Serverzertifikat: dem des Stand-ins vertrauen (vor dem ersten SSL-Kontext)
        System.setProperty("javax.net.ssl.trustStore", Mausdienst.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", Mausdienst.STOREPASS);
        // start returns at once when the server already runs, so later tests reuse it together
        // with its tokens and room states.
        Mausdienst.start("", UPLOADS);
        // Cleared so no test starts with a login left over from another;
        // falschesPasswortZeigtAblehnung checks that it stays empty.
        myFunction.myToken = "";
        // Without a valid stored address, leseEinstellungen would fall back to getServerIP, a
        // 10.x.1.1 address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_ip_key", "127.0.0.1").putString("client_timeout_key", "3000").commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void setze(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private String ausgabe() {
        return ((TextView) a.findViewById(R.id.ausgabe)).getText().toString();
    }

    private void warte(BooleanSupplier fertig) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds; on timeout it returns quietly and the
        // caller's assertion fails.
        for (int n = 0; n < 200 && !fertig.getAsBoolean(); n++) {
            Thread.sleep(50);
            // Runs the tasks posted with runOnUiThread; without this the output text would never
            // change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The output is cleared first so that warte waits for the new answer rather than seeing the
     * previous one.
     */
    private String klicke(int button) throws InterruptedException {
        ((TextView) a.findViewById(R.id.ausgabe)).setText("");
        a.findViewById(button).performClick();
        warte(() -> !ausgabe().isEmpty());
        return ausgabe();
    }

    private void anmeldenUndSperren(String raum) throws Exception {
        setze(R.id.benutzer, "lehrer");
        setze(R.id.passwort, "geheim");
        setze(R.id.befehl, "AUTH");
        assertEquals("Anmeldung erfolgreich", klicke(R.id.senden));
        assertFalse(myFunction.myToken.isEmpty());
        // With the password emptied, SPER must authenticate with the token from AUTH, which
        // getServerJson sends in place of PASS.
        setze(R.id.passwort, "");
        setze(R.id.befehl, "SPER");
        setze(R.id.raum, raum);
        assertEquals("Raum " + raum + ": gesperrt", klicke(R.id.senden));
    }

    @Test
    public void sendenOhneSSL() throws Exception {
        anmeldenUndSperren("r301");
    }

    @Test
    public void sendenMitSSL() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("usessl_key", true).commit();
        // Captures System.out, where the server logs each request line; it is restored in finally
        // even if the exchange fails.
        PrintStream konsole = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            anmeldenUndSperren("r302");
        } finally {
            System.setOut(konsole);
        }
        // The server's log prefix carries the local port, so this shows that SPER arrived on the
        // SSL port 9732.
        assertTrue(log.toString(), log.toString().contains(":9732 < {\"BEFEHL\":\"SPER\",\"RAUM\":\"r302\""));
    }

    private void endet(Runnable lauf) throws InterruptedException {
        Thread t = new Thread(lauf);
        // A daemon thread, so a run that never returns cannot keep the JVM alive after the
        // 5-second join fails the test.
        t.setDaemon(true);
        t.start();
        t.join(5000);
        assertFalse("run() endet nicht", t.isAlive());
    }

    // SSL (TCPClient, TCPClient3): ein Server, der ohne CR schliesst, und einer, der nicht laeuft
    @Test
    public void sslClientsEndenOhneServer() throws Exception {
        // Port 0 picks a free port. The thread serves exactly two connections; each reads one
        // request line, answers teil without the CR that ends a normal line, and closes.
        final ServerSocket server = Mausdienst.sslKontext().getServerSocketFactory()
                .createServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            for (int n = 0; n < 2; n++) {
                try (Socket s = server.accept()) {
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write("teil".getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        // Vector, because the callbacks run on the threads started by endet.
        List<String> antworten = new Vector<>();
        TCPClient c1 = new TCPClient(antworten::add);
        TCPClient3 c3 = new TCPClient3(antworten::add);
        c1.setIP("127.0.0.1");
        c3.setIP("127.0.0.1");
        c1.setSSL(true);
        c3.setSSL(true);
        c1.SSLSERVERPORT = c3.SSLSERVERPORT = server.getLocalPort();
        // Each client must hand the unterminated text to its callback once and return within 5
        // seconds.
        endet(() -> c1.run("{}", false));
        endet(() -> c3.run("{}"));
        assertEquals(Arrays.asList("teil", "teil"), antworten);
        // With the socket closed the connection is refused; run must still return, and no callback
        // result is checked.
        server.close();
        endet(() -> c1.run("{}", false));
        endet(() -> c3.run("{}"));
    }

    @Test
    public void falschesPasswortZeigtAblehnung() throws Exception {
        setze(R.id.benutzer, "lehrer");
        setze(R.id.passwort, "falsch");
        setze(R.id.befehl, "AUTH");
        assertEquals("Benutzer oder Passwort falsch", klicke(R.id.senden));
        assertTrue(myFunction.myToken.isEmpty());
    }

    @Test
    public void ohneAntwortSperrtRaum() throws Exception {
        setze(R.id.benutzer, "lehrer");
        setze(R.id.passwort, "geheim");
        setze(R.id.befehl, "SPER");
        setze(R.id.raum, "r401");
        // ohneAntwort shows only what was sent; the GINF that follows reads the server state to
        // prove the lock took effect.
        assertTrue(klicke(R.id.ohne_antwort).startsWith("gesendet"));
        setze(R.id.befehl, "GINF");
        assertEquals("Raum r401 ist gesperrt, zuletzt gesperrt", klicke(R.id.senden));
    }

    @Test
    public void dateiKommtGanzAn() throws Exception {
        // 100000 bytes is more than one 65536-byte buffer, and the n*7 pattern makes lost or
        // reordered chunks visible.
        byte[] inhalt = new byte[100000];
        for (int n = 0; n < inhalt.length; n++) inhalt[n] = (byte) (n * 7);
        Uri uri = Uri.parse("content://dokumente/doc/arbeitsblatt.bin");
        // Makes openInputStream return these bytes for the URI.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(inhalt));
        setze(R.id.benutzer, "lehrer");
        setze(R.id.passwort, "geheim");
        a.findViewById(R.id.datei_senden).performClick();
        Intent auswahl = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, auswahl.getAction());
        // The picker never runs: its intent is taken from the shadow and a result carrying the URI
        // is fed into onActivityResult.
        shadowOf(a).receiveResult(auswahl, Activity.RESULT_OK, new Intent().setData(uri));
        warte(() -> !ausgabe().isEmpty());
        // The server's receipt; its count equals DATEI only when every byte arrived.
        assertEquals("Datei arbeitsblatt.bin empfangen: 100000 Bytes", ausgabe());
        assertArrayEquals(inhalt, Files.readAllBytes(new File(UPLOADS, "arbeitsblatt.bin").toPath()));
    }

    @Test
    public void bildschirmZeigtBild() throws Exception {
        setze(R.id.benutzer, "lehrer");
        setze(R.id.passwort, "geheim");
        // This room is never locked in these tests, so the server paints it green.
        setze(R.id.raum, "r601");
        assertTrue(klicke(R.id.bildschirm).startsWith("Gesamt: Read "));
        Bitmap bild = ((BitmapDrawable) ((android.widget.ImageView) a.findViewById(R.id.bild)).getDrawable()).getBitmap();
        assertEquals(200, bild.getWidth());
        assertEquals(150, bild.getHeight());
        // 0xFF208030 is the opaque form of the server's fill colour 0x20, 0x80, 0x30.
        assertEquals(0xFF208030, bild.getPixel(5, 5)); // grün: Raum frei
    }

    @Test
    public void menueOeffnetEinstellungen() {
        // clickMenuItem goes through onOptionsItemSelected; the started intents are then read back
        // in order.
        shadowOf(a).clickMenuItem(R.id.einstellungen);
        assertEquals(EinstellungenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.expert);
        assertEquals(ExpertActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
