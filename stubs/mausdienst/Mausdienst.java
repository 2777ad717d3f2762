/*
 * Stand-in für den Mausdienst, den Serverdienst des Schulnetzes, den die App anspricht.
 * Er schaltet keine Rechner: er führt den Zustand je Raum nur selbst und rechnet jede Antwort aus
 * der Anfrage aus. Lauscht auf 127.0.0.1, Port 9731 ohne und 9732 mit SSL (selbst signierter
 * Schlüssel, den das keytool des JDK anlegt). Benutzer und Passwörter stehen in stubs/benutzer.txt.
 * Start: mvn -q test-compile exec:java [-Dexec.args="key=SCHLUESSEL ordner=VERZEICHNIS"]
 */
package mausdienst;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Mausdienst {

    static final int PORT = 9731;
    static final int SSLPORT = 9732;
    public static final String KEYSTORE = "target/mausdienst.p12";
    public static final String STOREPASS = "mausdienst";

    // "nach Befehl"-Codes aus myBase und was sie bewirkt haben
    static final Map<String, String> NACH_BEFEHL = new HashMap<>();
    static {
        NACH_BEFEHL.put("POFF", "ausgeschaltet");
        NACH_BEFEHL.put("REBO", "neu gestartet");
        NACH_BEFEHL.put("LOUT", "abgemeldet");
        NACH_BEFEHL.put("SPER", "gesperrt");
        NACH_BEFEHL.put("SPEU", "für Benutzer gesperrt");
        NACH_BEFEHL.put("FREI", "freigegeben");
        NACH_BEFEHL.put("SUPC", "PCs gestartet");
        NACH_BEFEHL.put("POPC", "PCs ausgeschaltet");
        NACH_BEFEHL.put("SLPC", "PCs im Ruhezustand");
        NACH_BEFEHL.put("LOPC", "PCs abgemeldet");
        NACH_BEFEHL.put("REPC", "PCs neu gestartet");
        NACH_BEFEHL.put("SLPU", "Benutzer im Ruhezustand");
    }

    static String key;
    static File ordner;
    static final Map<String, String> benutzer = new HashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final Map<String, Boolean> gesperrt = new ConcurrentHashMap<>();
    static final Map<String, String> zuletzt = new ConcurrentHashMap<>();
    static boolean laeuft = false;

    public static void main(String[] args) throws Exception {
        String k = "";
        File o = new File("target/uploads");
        for (String a : args) {
            if (a.startsWith("key=")) k = a.substring(4);
            if (a.startsWith("ordner=")) o = new File(a.substring(7));
        }
        start(k, o);
        Thread.currentThread().join();
    }

    public static synchronized void start(String serverKey, File uploadOrdner) throws Exception {
        if (laeuft) return;
        System.setProperty("java.awt.headless", "true");
        key = serverKey;
        ordner = uploadOrdner;
        ordner.mkdirs();
        for (String zeile : Files.readAllLines(Paths.get("stubs/benutzer.txt"), StandardCharsets.UTF_8)) {
            String[] teile = zeile.trim().split("\\s+");
            if (teile.length == 2 && !zeile.startsWith("#")) benutzer.put(teile[0], teile[1]);
        }
        InetAddress lokal = InetAddress.getByName("127.0.0.1");
        lausche(new ServerSocket(PORT, 50, lokal));
        lausche(sslKontext().getServerSocketFactory().createServerSocket(SSLPORT, 50, lokal));
        laeuft = true;
        System.out.println("Mausdienst: 127.0.0.1:" + PORT + " und SSL :" + SSLPORT + ", Uploads in " + ordner);
    }

    public static SSLContext sslKontext() throws Exception {
        File store = new File(KEYSTORE);
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "mausdienst", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", STOREPASS, "-keypass", STOREPASS).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool fehlgeschlagen");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, STOREPASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STOREPASS.toCharArray());
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), null, new SecureRandom());
        return sc;
    }

    static void lausche(final ServerSocket server) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    final Socket s = server.accept();
                    Thread v = new Thread(() -> bediene(s));
                    v.setDaemon(true);
                    v.start();
                } catch (IOException e) {
                    System.out.println("Mausdienst: accept " + e.getMessage());
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // eine Verbindung: jede Zeile ist eine Anfrage, jede Antwort eine JSON-Zeile mit CR am Ende
    static void bediene(Socket s) {
        try (Socket sock = s) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            String zeile;
            while ((zeile = leseZeile(in)) != null) {
                if (zeile.isEmpty()) continue;
                log(sock, zeile);
                String antwort;
                try {
                    antwort = beantworte(new JSONObject(zeile), sock, in, out);
                } catch (JSONException e) {
                    antwort = new JSONObject().put("ANTWORT", "keine JSON-Anfrage: " + zeile).toString();
                }
                if (antwort != null) sende(out, antwort);
            }
        } catch (IOException | JSONException e) {
            System.out.println("Mausdienst: Verbindung beendet (" + e.getMessage() + ")");
        }
    }

    static String beantworte(JSONObject j, Socket sock, InputStream in, OutputStream out) throws IOException, JSONException {
        String befehl = j.optString("BEFEHL");
        String name = j.optString("BENUTZER");
        String raum = j.optString("RAUM");
        JSONObject a = new JSONObject();
        if (befehl.equals("AUTH")) {
            if (!passwortRichtig(name, j.optString("PASS"))) return a.put("ANTWORT", "Benutzer oder Passwort falsch").toString();
            byte[] zufall = new byte[16];
            new SecureRandom().nextBytes(zufall);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(zufall);
            tokens.put(token, name);
            return a.put("ANTWORT", "Anmeldung erfolgreich").put("BENUTZER", name).put("TOKEN", token)
                    .put("TOKENTIME", 3600).put("LMN7", false).put("CRYPT", !key.isEmpty()).toString();
        }
        boolean angemeldet = j.has("TOKEN") ? name.equals(tokens.get(j.optString("TOKEN")))
                                            : passwortRichtig(name, j.optString("PASS"));
        if (!angemeldet) return a.put("ANTWORT", "Anmeldung fehlgeschlagen").toString();

        if (NACH_BEFEHL.containsKey(befehl)) {
            if (befehl.equals("SPER") || befehl.equals("SPEU")) gesperrt.put(raum, true);
            if (befehl.equals("FREI")) gesperrt.put(raum, false);
            zuletzt.put(raum, NACH_BEFEHL.get(befehl));
            return a.put("ANTWORT", "Raum " + raum + ": " + NACH_BEFEHL.get(befehl)).put("RAUM", raum)
                    .put("GESPERRT", istGesperrt(raum)).toString();
        }
        switch (befehl) {
            case "DISC":
                tokens.remove(j.optString("TOKEN"));
                return a.put("ANTWORT", "Verbindung von " + name + " getrennt").toString();
            case "GINF":
                String info = "Raum " + raum + (istGesperrt(raum) ? " ist gesperrt" : " ist frei");
                if (zuletzt.containsKey(raum)) info += ", zuletzt " + zuletzt.get(raum);
                return a.put("ANTWORT", info).put("RAUM", raum).put("GESPERRT", istGesperrt(raum)).toString();
            case "UDAT":
                return empfangeDatei(j, in, out);
            case "GSCR":
                sendeBild(raum, sock, in, out);
                return null;
            default:
                return a.put("ANTWORT", "unbekannter Befehl: " + befehl).toString();
        }
    }

    // PASS wie myFunction.enCrypt: Base64 des mit dem Schlüssel ver-XOR-ten Passworts, ohne Schlüssel
    // Base64 des Passworts oder (useserverkey_key aus) das Passwort selbst
    static boolean passwortRichtig(String name, String pass) {
        String soll = benutzer.get(name);
        if (soll == null || pass.isEmpty()) return false;
        if (key.isEmpty() && pass.equals(soll)) return true;
        byte[] b;
        try {
            b = Base64.getMimeDecoder().decode(pass);
        } catch (IllegalArgumentException e) {
            return false;
        }
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        for (int n = 0; k.length > 0 && n < b.length; n++) b[n] = (byte) (b[n] ^ k[n % k.length]);
        return soll.equals(new String(b, StandardCharsets.UTF_8));
    }

    static boolean istGesperrt(String raum) {
        return gesperrt.getOrDefault(raum, false);
    }

    // UDAT: STARTE senden, genau DATEI Bytes lesen und unter DATEINAME ablegen
    static String empfangeDatei(JSONObject j, InputStream in, OutputStream out) throws IOException, JSONException {
        int groesse = j.optInt("DATEI", -1);
        String dateiname = new File(j.optString("DATEINAME", "upload")).getName();
        if (groesse < 0) return new JSONObject().put("ANTWORT", "DATEI fehlt").toString();
        sende(out, "STARTE");
        File ziel = new File(ordner, dateiname);
        int anzahl = 0;
        try (OutputStream datei = new FileOutputStream(ziel)) {
            byte[] puffer = new byte[65536];
            int gelesen;
            while (anzahl < groesse && (gelesen = in.read(puffer, 0, Math.min(puffer.length, groesse - anzahl))) != -1) {
                datei.write(puffer, 0, gelesen);
                anzahl += gelesen;
            }
        }
        System.out.println("Mausdienst: " + ziel + " (" + anzahl + " Bytes)");
        String antwort = anzahl == groesse ? "Datei " + dateiname + " empfangen: " + anzahl + " Bytes"
                                           : "Datei " + dateiname + " unvollständig: " + anzahl + " von " + groesse + " Bytes";
        return new JSONObject().put("ANTWORT", antwort).put("DATEINAME", dateiname).put("DATEI", anzahl).toString();
    }

    // GSCR: Bild des Raums (rot gesperrt, grün frei), Größe melden, nach STARTE senden, ENDE lesen
    static void sendeBild(String raum, Socket sock, InputStream in, OutputStream out) throws IOException, JSONException {
        BufferedImage bild = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bild.createGraphics();
        g.setColor(istGesperrt(raum) ? new Color(0xB0, 0x20, 0x20) : new Color(0x20, 0x80, 0x30));
        g.fillRect(0, 0, 200, 150);
        g.setColor(Color.WHITE);
        g.drawString("Raum " + raum, 10, 70);
        g.drawString(istGesperrt(raum) ? "gesperrt" : "frei", 10, 90);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(bild, "png", png);
        sende(out, new JSONObject().put("DATEI", png.size()).toString());
        String zeile = leseZeile(in);
        if (zeile == null) return;
        log(sock, zeile);
        if (!zeile.equals("STARTE")) return;
        out.write(png.toByteArray());
        out.flush();
        zeile = leseZeile(in);
        if (zeile != null) log(sock, zeile);
    }

    static String leseZeile(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    static void sende(OutputStream out, String zeile) throws IOException {
        out.write((zeile + "\r").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // jede Zeile ins Log, das Passwort überdeckt
    static void log(Socket sock, String zeile) {
        String text = zeile;
        try {
            JSONObject j = new JSONObject(zeile);
            if (j.has("PASS")) text = j.put("PASS", "*").toString();
        } catch (JSONException e) {
            // keine JSON-Zeile: so wie sie kam
        }
        System.out.println("Mausdienst :" + sock.getLocalPort() + " < " + text);
    }
}
