/*
 * Fetches data from a server over a plain socket: run connects with a timeout, sends one command
 * line, then either passes incoming text lines to the listener or, in receive mode, reads a block
 * of up to filesize bytes into screenbytes. After a block is read, the byte count is reported to
 * the listener, Befehl_Ende is sent and the loop ends. starteDownload switches a running loop to a
 * new command and download by setting Befehl, filesize and mEmpfang. The finally block closes
 * streams and socket whatever the outcome.
 */
package net.sytelix.maussk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TCPClient4 {
    
    /**
     * Port for every connection; unlike socketTimeout it cannot be changed per instance.
     */
    public static final int SERVERPORT = myBase.defMDPort;
    /**
     * Line sent to the server after a download; it must be set before the download completes.
     */
    public String Befehl_Ende;

    private String serverIP = "";
    private String Befehl = "";
    
    private OnMessageReceived mMessageListener = null;
    private boolean mRun = false;

    PrintWriter out;
    BufferedReader in;
    /**
     * Replaced by a new max_screenbytes array for each download, so an earlier array keeps its
     * contents.
     */
    public byte[] screenbytes;

    private String serverMessage;
    /**
     * Used only as the connect timeout in milliseconds; no read timeout is set on the socket.
     */
    public int socketTimeout = myBase.defSOCKETTIMEOUT_CL;
    
    /**
     * Raw stream of the same socket as in, used for the binary read.
     */
    InputStream empfang = null;
    Boolean mEmpfang = false;
    /**
     * Number of bytes stored by the last download.
     */
    public int gesamt = 0;
    public int bytesRead = 0;
    int filesize = 0;

    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    public TCPClient4(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    public void setIP(String IP) {
        serverIP = IP;
    }
    
    public String getIP() {
        return serverIP;
    }

   private void sendMessage(String message){
        if (out != null && !out.checkError()) {
            out.println(message);
            out.flush();
        }
    }

    /**
     * Takes effect on run's next pass: the command is sent first, then the download starts.
     */
    public void starteDownload(String Befehl, int size) {
        this.Befehl = Befehl;
        this.filesize = size;
        mEmpfang = true;
    }

    public void stopClient(){
        mRun = false;
    }

    /**
     * With Empfang true the loop downloads after the command; with filesize 0 it reads nothing,
     * reports 0 bytes and stops.
     */
    public void run(String Befehl, Boolean Empfang) {
 
        mRun = true;
 
        try {
            InetAddress serverAddr = InetAddress.getByName(serverIP);
            
            //create a socket to make the connection with the server
            Socket socket = new Socket();

            try {
                socket.setReuseAddress(true);
                socket.connect(new InetSocketAddress(serverAddr, SERVERPORT), socketTimeout);
                out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                //receives the message which the server sends back
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                empfang = socket.getInputStream();

                // Overrides anything starteDownload set before run.
                this.Befehl = Befehl;
                this.mEmpfang = Empfang;

                //in this while the client listens for the messages sent by the server
                while (mRun) {
                    if (!this.Befehl.isEmpty() && socket.isBound()) {
                        sendMessage(this.Befehl);
                        this.Befehl = "";
                    } else {
                        if (!this.mEmpfang && this.Befehl.isEmpty()) {
                            // Reads a line only when data is buffered, so waiting for text never
                            // blocks the loop.
                            if (in.ready()) serverMessage = in.readLine();
                        } else {
                            if (this.mEmpfang && this.Befehl.isEmpty()) {
                                try {
                                    int lesen = 0;
                                    int anzahl = 0;
                                    myFunction.anz_screens++;

                                    screenbytes = new byte[myBase.max_screenbytes];

                                    // lesen, bis filesize Bytes empfangen sind
                                    while (anzahl < filesize && lesen != -1 && mRun) {
                                        // Each read asks for the rest of the buffer; e.g. with
                                        // filesize 40000, reads of 30000 and 12000 end the loop
                                        // with anzahl 42000.
                                        lesen = empfang.read(screenbytes, anzahl, screenbytes.length - anzahl);
                                        // End of stream (-1) is not added, and the loop ends with
                                        // the bytes received so far.
                                        if (lesen != -1) anzahl += lesen;
                                    }

                                    mEmpfang = false;
                                    serverMessage =  "Gesamt: Read " + anzahl + " Bytes.";
                                    gesamt = anzahl;
                                    // Acknowledges the download; stopClient then ends the loop
                                    // after this pass.
                                    sendMessage(Befehl_Ende);
                                    stopClient();
                                } catch (SocketTimeoutException re) {
                                    Log.e("TCPClient4 GETSCREEN", "ABBRUCH: Read - SocketTimeout (" + socket.getSoTimeout() + " ms)");
                                    stopClient();
                                }
                            }
                        }
                    }
 
                    if (serverMessage != null && mMessageListener != null) {
                        mMessageListener.messageReceived(serverMessage);
                    }
                    serverMessage = null;
                }
 
            } catch (SocketTimeoutException e) {
                // Raised by a connect that exceeded socketTimeout, since no read timeout is set.
                Log.e("TCPClient4 GETINFO", "Socket Timeout Exception (" + serverIP + ") - Client ist ausgeschaltet?");
                if (out != null) {
                    out.close();
                    // Nulling the field keeps the finally block from closing it again.
                    out = null;
                }
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (ConnectException e) {
                Log.e("TCPClient4 GETINFO", "Connect Exception (" + serverIP + ") - Mausdienst läuft nicht?");
                if (out != null) {
                    out.close();
                    out = null;
                }
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (Exception e) {
                Log.e("TCPClient4 GETINFO", "S: Error", e);
                if (out != null) {
                    out.close();
                    out = null;
                }
                if (in != null) {
                    in.close();
                    in = null;
                }
            } finally {
                if (out != null) {
                    out.close();
                    out = null;
                }
                if (in != null) {
                    in.close();
                    in = null;
                }
                // The socket is closed on every path, also after a failed connect.
                if (socket != null) socket.close();
            }
        } catch (Exception e) {
 
            // Catches a failed host lookup and errors raised while closing.
            Log.e("TCPClient4 GETINFO", "C: Error", e);
 
        }
 
    }
}
