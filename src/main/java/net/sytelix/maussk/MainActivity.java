/*
 * Turns the fields of the main screen into JSON requests and sends each one through a socket
 * client on a new background thread, posting results back to the UI thread. Every action first
 * calls leseEinstellungen. It refreshes the server address, SSL flag and timeout from the
 * preferences, and puts the user name and password into static myFunction fields that the request
 * builders read. A login answer that carries a token leaves it in myFunction for later requests. A
 * file upload goes through the document picker and onActivityResult. The screen image is fetched
 * in two steps: the answer names a size, then the client downloads that many bytes and the bitmap
 * is shown.
 */
package net.sytelix.maussk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Hauptbildschirm: baut die Anfragen und setzt die vier TCP-Clients in Gang
public class MainActivity extends Activity {

    EditText benutzerFeld, passwortFeld, befehlFeld, raumFeld, textFeld;
    TextView ausgabe;
    ImageView bild;

    /**
     * These defaults hold only until leseEinstellungen overwrites all three at the start of a
     * request.
     */
    String serverIP = myBase.defServerIP;
    boolean useSSL = false;
    int socketTimeout = myBase.defSOCKETTIMEOUT_CL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        benutzerFeld = findViewById(R.id.benutzer);
        passwortFeld = findViewById(R.id.passwort);
        befehlFeld = findViewById(R.id.befehl);
        raumFeld = findViewById(R.id.raum);
        textFeld = findViewById(R.id.text);
        ausgabe = findViewById(R.id.ausgabe);
        bild = findViewById(R.id.bild);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu entries open a preference screen; any other item goes to the superclass, whose
        // result is returned instead of true.
        if (item.getItemId() == R.id.einstellungen) startActivity(new Intent(this, EinstellungenActivity.class));
        else if (item.getItemId() == R.id.expert) startActivity(new Intent(this, ExpertActivity.class));
        else return super.onOptionsItemSelected(item);
        return true;
    }

    // Expert-Einstellungen und Anmeldedaten vor jeder Anfrage lesen
    private void leseEinstellungen() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String ip = sharedPrefs.getString("server_ip_key", "");
        serverIP = myFunction.validIP(ip) ? ip : myFunction.getServerIP();
        useSSL = sharedPrefs.getBoolean("usessl_key", false);
        // Static flag read by myFunction; the tests show enCrypt returning the password unchanged
        // when it is false.
        myFunction.useServerKey = sharedPrefs.getBoolean("useserverkey_key", true);
        // A timeout that does not parse as an integer, such as x, gives defSOCKETTIMEOUT_CL.
        socketTimeout = myFunction.parseInteger(sharedPrefs.getString("client_timeout_key", ""), myBase.defSOCKETTIMEOUT_CL);
        // The credentials go into static fields from which getServerJson fills BENUTZER and PASS,
        // so they must be set before anfrage builds a request.
        myFunction.myBenutzer = benutzerFeld.getText().toString();
        myFunction.myPass = passwortFeld.getText().toString();
    }

    /**
     * Command, room and text fields become the three arguments; it reads the credentials set by
     * leseEinstellungen, so callers run that first.
     */
    private String anfrage() {
        return myFunction.getServerJson(befehlFeld.getText().toString(), raumFeld.getText().toString(),
                textFeld.getText().toString());
    }

    private void zeige(final String text) {
        // Client callbacks arrive on worker threads, and views may only be changed on the UI
        // thread, so the text is posted there.
        runOnUiThread(() -> ausgabe.setText(text));
    }

    // ANTWORT einer Serverzeile, sonst die Zeile selbst
    private String antwortText(String message) {
        // For a line that is not a JSON object, such as STARTE, myTJSONData gives an empty ANTWORT
        // according to its tests, so the raw line is shown instead.
        String antwort = new myTJSONData(message).getAntwort();
        return antwort.isEmpty() ? message : antwort;
    }

    // Befehl senden und die Antwort zeigen
    public void senden(View v) {
        leseEinstellungen();
        final String befehl = anfrage();
        // The callback is created before the client exists, and a lambda can only capture
        // effectively final locals, so it reaches its own client through this one-element array.
        final TCPClient[] client = new TCPClient[1];
        client[0] = new TCPClient(message -> {
            myTJSONData antwort = new myTJSONData(message);
            // Only an answer with a TOKEN, such as a successful AUTH, replaces the stored token
            // and LMN7; answers without one leave the login in place for later requests.
            if (!antwort.getToken().isEmpty()) {
                myFunction.myToken = antwort.getToken();
                myFunction.lmn7 = antwort.getLMN7();
            }
            zeige(antwortText(message));
            // Each request expects a single answer line, so the connection is closed after it.
            client[0].stopClient();
        });
        client[0].setIP(serverIP);
        client[0].setSSL(useSSL);
        client[0].socketTimeout = socketTimeout;
        // Network I/O must stay off the UI thread, where Android forbids it.
        new Thread(() -> client[0].run(befehl, false)).start();
    }

    // Befehl ohne Antwort
    public void ohneAntwort(View v) {
        leseEinstellungen();
        final String befehl = anfrage();
        // TCPClient2 gets no SSL setting, so useSSL has no effect on this path.
        final TCPClient2 client = new TCPClient2();
        client.setIP(serverIP);
        client.socketTimeout = socketTimeout;
        new Thread(() -> {
            client.run(befehl);
            // Shown only after run returns; ohnePass replaces the PASS value with * so the
            // password never reaches the screen.
            zeige("gesendet: " + myFunction.ohnePass(befehl));
        }).start();
    }

    // Datei auswaehlen, dann hochladen (onActivityResult)
    public void dateiSenden(View v) {
        // Open-document picker for any openable file type; the chosen URI comes back in
        // onActivityResult under READ_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, myBase.READ_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker and a result without a URI.
        if (requestCode != myBase.READ_REQUEST_CODE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        leseEinstellungen();
        final Uri uri = data.getData();
        final String name = dateiName(uri);
        new Thread(() -> {
            // The content is copied to a cache file under its display name, which gives sendFile a
            // path and the request an exact byte count.
            File datei = new File(getCacheDir(), name);
            try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(datei)) {
                // The loop reads at most 65536 bytes per call and ends when read returns -1.
                byte[] buffer = new byte[65536];
                int anz;
                while ((anz = in.read(buffer)) != -1) out.write(buffer, 0, anz);
            } catch (Exception e) {
                // A failed copy abandons the upload before any connection is made.
                Log.e("MainActivity", "Datei kopieren", e);
                zeige("Datei nicht lesbar: " + uri);
                return;
            }
            final String pfad = datei.getPath();
            final TCPClient3[] client = new TCPClient3[1];
            // Upload handshake: the server first answers STARTE and the client then sends the
            // file; any other line, such as the receipt or a refusal, is shown and ends the
            // connection.
            client[0] = new TCPClient3(message -> {
                if (message.equals(myBase.msg_STARTE)) client[0].sendFile(pfad);
                else {
                    zeige(antwortText(message));
                    client[0].stopClient();
                }
            });
            client[0].setIP(serverIP);
            client[0].setSSL(useSSL);
            client[0].socketTimeout = socketTimeout;
            // The size goes in as the room argument and the name as the text argument, which
            // getServerJson turns into DATEI and DATEINAME; a 100000-byte arbeitsblatt.bin gives
            // DATEI 100000.
            client[0].run(myFunction.getServerJson(myBase.msg_UDAT, String.valueOf(datei.length()), name));
        }).start();
    }

    private String dateiName(Uri uri) {
        // Asks the provider for the display name; a null cursor, an empty result or a null name
        // falls through to the path.
        try (Cursor c = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception e) {
            Log.e("MainActivity", "Dateiname", e);
        }
        return new File(uri.getPath()).getName();
    }

    // Bildschirmbild des Raums holen und zeigen
    public void bildschirm(View v) {
        leseEinstellungen();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Target size of the shown image; values that do not parse use the defaults from myBase.
        final int breite = myFunction.parseInteger(sharedPrefs.getString("screen_w_key", ""), myBase.defSC_width);
        final int hoehe = myFunction.parseInteger(sharedPrefs.getString("screen_h_key", ""), myBase.defSC_height);
        // Only the room is sent; the text argument stays empty.
        final String befehl = myFunction.getServerJson(myBase.msg_GETSCREEN, raumFeld.getText().toString(), "");
        final TCPClient4[] client = new TCPClient4[1];
        client[0] = new TCPClient4(message -> {
            // This prefix marks the finished download; only the first gesamt bytes of screenbytes
            // are decoded.
            if (message.startsWith("Gesamt: Read ")) {
                Bitmap b = BitmapFactory.decodeByteArray(client[0].screenbytes, 0, client[0].gesamt);
                // decodeByteArray returns null for data it cannot decode, and setting null clears
                // the ImageView.
                final Bitmap bitmap = b == null ? null : Bitmap.createScaledBitmap(b, breite, hoehe, true);
                runOnUiThread(() -> bild.setImageBitmap(bitmap));
                zeige(message);
            } else {
                // Any other line answers the request. A DATEI above 0 announces the image size,
                // and the download starts by sending STARTE. Zero, which is also what a non-JSON
                // line gives, means there is no image, so the answer is shown and the client
                // stopped.
                int size = new myTJSONData(message).getFileSize();
                if (size > 0) client[0].starteDownload(myBase.msg_STARTE, size);
                else {
                    zeige(antwortText(message));
                    client[0].stopClient();
                }
            }
        });
        client[0].Befehl_Ende = myBase.msg_ENDE;
        // TCPClient4 gets no SSL setting, unlike senden and the upload.
        client[0].setIP(serverIP);
        client[0].socketTimeout = socketTimeout;
        new Thread(() -> client[0].run(befehl, false)).start();
    }
}
