/*
 * Uploads a file over a plain or SSL socket and passes the server's text replies to a listener.
 * run blocks on its caller's thread in a loop: it connects, sends the command line it was given,
 * then streams the file set by sendFile once mSende is true, which sendFile sets itself and an SSL
 * reply of msg_STARTE also sets. Replies are read line by line on a plain socket and byte by byte
 * up to CR over SSL. The loop ends on stopClient, and over SSL also on end of stream or a read
 * timeout; the finally block then closes the streams and socket.
 */
package net.sytelix.maussk;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// Clientseite fuer die Datei-Uebertragung
public class TCPClient3 {
    
    /**
     * Gets every non-null reply, called on the thread that executes run.
     */
    private OnMessageReceived mMessageListener = null;
    /**
     * Loop flag for run; cleared by stopClient, by a failed SSL setup, and over SSL by end of
     * stream or a read timeout.
     */
    private boolean mRun = false;

    /**
     * Text writer for the command line; it writes to the same socket output stream as sende.
     */
    PrintWriter out;
    /**
     * Line reader used only with a plain socket; it stays unset with SSL.
     */
    BufferedReader in;

    private String serverMessage;
    public int SERVERPORT = myBase.defMDPort;
    public int SSLSERVERPORT = myBase.defSSLPort;
    private String serverIP = myBase.defServerIP;

    private boolean useSSL = false;
    /**
     * Read timeout in milliseconds for the SSL socket only; the plain socket gets none.
     */
    public int socketTimeout = myBase.defSOCKETTIMEOUT_CL;
    
    /**
     * Byte stream for the file contents, created by run once connected; sendFile does nothing
     * while it is null.
     */
    BufferedOutputStream sende = null;
    /**
     * While true, the SSL branch does not read, so the loop only waits for a path or sends the
     * file.
     */
    Boolean mSende = false;
    /**
     * Set once the file is sent, so the next received reply closes sende.
     */
    Boolean mClose = false;
    /**
     * An empty path keeps the upload branch from running.
     */
    String dateiPfad = "";

    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    public TCPClient3(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    public void setIP(String IP) {
        serverIP = IP;
    }
    
    public void setSSL(Boolean bSSL) {
        useSSL = bSSL;
    }
    
    /**
     * Writes one line only while out exists and has no recorded error; otherwise the message is
     * dropped silently.
     */
    private void sendMessage(String message){
        if (out != null && !out.checkError()) {
            out.println(message);
            out.flush();
        }
    }

    /**
     * Takes effect only after run has created sende; run's loop picks up the path on its next
     * pass.
     */
    public void sendFile(String Pfad) {
        if (sende != null) {
            dateiPfad = Pfad;
            mSende = true;
            Log.d("TCP Datei sendFile", Pfad);
        }
    }

    /**
     * Only clears the flag; the loop notices it on its next pass and run's finally block closes
     * the sockets.
     */
    public void stopClient(){
        mRun = false;
    }

    public void run(String Befehl) {
 
        // Resets the transfer flags so an upload from an earlier run does not start again.
        mRun = true;
        mSende = false;
        mClose = false;
 
        try {
            InetAddress serverAddr = InetAddress.getByName(serverIP);
            Socket socket = null;
            SSLSocket sslsocket = null;

            try {
                if (useSSL) {
                    try {
                        SSLContext sc = SSLContext.getInstance("SSL");
                        // Passing null for both key and trust managers makes the context use the
                        // default ones.
                        sc.init(null, null, new SecureRandom());
                        SSLSocketFactory ssf = sc.getSocketFactory();
                        sslsocket = (SSLSocket) ssf.createSocket(serverIP, SSLSERVERPORT);
                        sslsocket.setUseClientMode(true);
                        SSLParameters sslParams = sslsocket.getSSLParameters();
                        sslParams.setEndpointIdentificationAlgorithm("HTTPS"); // Zertifikat muss zur eingestellten Server-IP passen
                        sslsocket.setSSLParameters(sslParams);
                        sslsocket.setReuseAddress(true);
                        sslsocket.setSoTimeout(socketTimeout);
                        sslsocket.setTcpNoDelay(true);
                        sende = new BufferedOutputStream(sslsocket.getOutputStream());
                        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sslsocket.getOutputStream())), true);
                    } catch (Exception e) {
                        Log.e("SSL Datei ERROR: ", "useSSL ", e);
                        stopClient(); // keine Verbindung, run(...) beenden
                    }
                } else {
                    socket = new Socket();
                    socket.setReuseAddress(true);
                    socket.connect(new InetSocketAddress(serverAddr, SERVERPORT));
                    sende = new BufferedOutputStream(socket.getOutputStream());
                    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                }
                // Collects SSL reply characters until CR arrives.
                String info = "";
                // solange mRun = true ist Client aktiv, bei false wird Client beendet
                while (mRun) {
                    // A pending command always goes first and is cleared after one send; the file
                    // branch runs only on a later pass with no command left.
                    if (!Befehl.isEmpty() && ((sslsocket != null && sslsocket.isBound()) || (socket != null && socket.isBound()))) {
                        sendMessage(Befehl);
                        Befehl = "";
                    } else {
                        // Needs both the flag and a path, so a msg_STARTE reply before sendFile
                        // leaves the loop waiting for the path.
                        if (mSende && !dateiPfad.isEmpty() && ((sslsocket != null && sslsocket.isBound()) || (socket != null && socket.isBound()))) {
                            // Datei oeffnen
                            info = "";
                            File file = new File(dateiPfad);
                            FileInputStream inFile = new FileInputStream(file);
                            try {
                                // Datei senden
                                byte[] buffer = new byte[65536];
                                int anz = 0;
                                // Copies in 64 KiB chunks, flushing each; stopClient stops the
                                // copy between chunks. Example: a 150000-byte file goes out as
                                // 65536, 65536 and 18928 bytes.
                                while (mRun && (anz = inFile.read(buffer, 0, buffer.length)) != -1) {
                                    sende.write(buffer, 0, anz);
                                    sende.flush();
                                }
                                // Lesesocket beim Senden freikämpfen...
                                if (mRun) if (sslsocket != null) sslsocket.setSoTimeout(0);
                                // Senden beenden und zum Lesen uebergehen
                                mSende = false;
                                // The SSL read timeout was set to 0 just before, so the reply that
                                // closes sende is awaited without limit.
                                mClose = true;
                            } finally {
                                // Closes the file even when a write fails; the exception still
                                // reaches the outer catch.
                                inFile.close();
                            }
                        }
                    }

                    // Each pass reads at most one byte and blocks up to socketTimeout, so silence
                    // from the server before the upload stops the client.
                    if (useSSL && !mSende && sslsocket != null) { // SSL: zeichenweise lesen, Zeilenende ist CR
                        try {
                            int input = sslsocket.getInputStream().read();
                            // Example: bytes S, T, A, R, T, E then 13 deliver "STARTE" as the
                            // message and set mSende, so the upload begins on the next pass.
                            if (input == 13) {
                                serverMessage = info;
                                if (info.equals(myBase.msg_STARTE)) mSende = true;
                                info = "";
                                if (mClose) sende.close();
                            } else if (input == -1) { // Server hat die Verbindung beendet
                                serverMessage = info;
                                info = "";
                                stopClient();
                            } else {
                                info += (char) input;
                            }
                        } catch (SocketTimeoutException SSLre) {
                            // The partial text is still delivered and the loop stops.
                            Log.e("SSL Datei upload", "ABBRUCH: Read - SocketTimeout (" + sslsocket.getSoTimeout() + " ms)");
                            serverMessage = info;
                            info = "";
                            stopClient();
                            if (mClose) sende.close();
                        }
                    }

                    if (!useSSL && socket != null) {
                        // ready keeps the loop from blocking when no data is buffered.
                        if (in.ready()) {
                            serverMessage = in.readLine();
                            if (mClose) sende.close();
                        }
                    }
                    
                    // Each message reaches the listener once, since serverMessage is cleared right
                    // after.
                    if (serverMessage != null && mMessageListener != null) {
                        mMessageListener.messageReceived(serverMessage);
                    }
                    serverMessage = null;
                }
            } catch (Exception e) {
                // Connect, file and stream errors land here; the finally block still closes what
                // was opened.
                Log.e("TCP Datei upload", "S: Error", e);
            } finally {
                if (useSSL) {
                    if(out != null) out.close();
                    if(sende != null) sende.close();
                    if (sslsocket != null) sslsocket.close();
                } else {
                    if(out != null) out.close();
                    if(in != null) in.close();
                    if(sende != null) sende.close();
                    if (socket != null) socket.close();
                }
            }
        } catch (Exception e) {
            // Catches a failed host lookup and exceptions thrown while closing.
            Log.e("TCP Datei upload", "C: Error", e);
        }
    }
}
