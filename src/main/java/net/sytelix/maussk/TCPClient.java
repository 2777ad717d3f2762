package net.sytelix.maussk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

/**
 * TCPClient class
 * 
 * Sendet Befehle an den Server (wahlweise per SSL) und reicht
 * empfangene Antworten an einen OnMessageReceived-Listener weiter.
 */
public class TCPClient {

	public interface OnMessageReceived 
	{
		public void messageReceived(String message);	
	}
	
    private String serverMessage;
    private String serverIP = myBase.defServerIP;
    private String Befehl = "";
    public int SERVERPORT = myBase.defMDPort;
    public int SSLSERVERPORT = myBase.defSSLPort;
    private OnMessageReceived mMessageListener = null;
    private boolean mRun = false;
    private Boolean mClose = false;
    private boolean useSSL = false;

    PrintWriter out;
    BufferedReader in;
    public int socketTimeout = myBase.defSOCKETTIMEOUT_CL;

    /**
     * Constructor of the class. OnMessagedReceived listens for the messages received from server
     */
    public TCPClient(OnMessageReceived listener) 
    {
        mMessageListener = listener;
    }
    
	public void setIP(String ip)
	{
		serverIP = ip;
	}

	public void setSSL(Boolean b)
	{
		useSSL = b;
	}

	
	public void setBefehl(String bef, Boolean toClose) // wird in run(...) verwendet
	{
		Befehl = bef;
		mClose = toClose;
	}

    /**
     * Sends the message entered by client to the server
     * @param message text entered by client
     */
    private void sendMessage(String message)
	{
		if (out != null && !out.checkError())
		{
			out.println(message);
			out.flush();
		}
	}
    
    /**
     * Beendet die Schleife in run(...)
     */
	public void stopClient()
	{

		mRun = false;
	}

	/**
	 * Baut die Verbindung auf, sendet runBefehl und empfaengt Antworten, solange mRun gesetzt ist.
	 */
    public void run(String runBefehl, Boolean toClose)
    {
    	Socket socket = null;
    	SSLSocket sslsocket = null;
    	
        mRun = true;
        try 
        {
            InetAddress serverAddr = InetAddress.getByName(serverIP);

            try 
            {
            	if (useSSL == true)
            	{ 
                    try 
                    {
                
	                	// SSL-Verbindung
	                    SSLContext sslContext = SSLContext.getInstance("SSL");
	                    sslContext.init(null, null, new SecureRandom());
	                    SSLSocketFactory sf = sslContext.getSocketFactory();
	                    sslsocket = (SSLSocket) sf.createSocket(serverIP, SSLSERVERPORT);
	                    
	                    sslsocket.setUseClientMode(true);
	                    SSLParameters sslParams = sslsocket.getSSLParameters();
	                    sslParams.setEndpointIdentificationAlgorithm("HTTPS"); // Zertifikat muss zur eingestellten Server-IP passen
	                    sslsocket.setSSLParameters(sslParams);
	                    sslsocket.setReuseAddress(true);
	                    sslsocket.setSoTimeout(socketTimeout);
	                    sslsocket.setTcpNoDelay(true);
	                    		                    
	            		out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sslsocket.getOutputStream())), true);
	                } catch (Exception e) 
                    { 
                    	Log.e("SSL ERROR: ", "useSSL ", e); 
                    	stopClient(); // keine Verbindung, run(...) beenden
                    }            	 
            	} else            		
                {
                	//create a socket to make the connection with the server
                	// Non-SSL Connection
                	socket = new Socket();
                	socket.setReuseAddress(true);
                	socket.connect(new InetSocketAddress(serverAddr, SERVERPORT), socketTimeout);
                	out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                	in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                }

                serverMessage = null;           
                String empfang = "";
		        Befehl = runBefehl; 
		        mClose = toClose;
                
                //in this while the client listens for the messages sent by the server
                while (mRun) 
                {
              		if (!mClose && !Befehl.equals("")) // Befehl gesetzt und Persistente Verbindung gewünscht
                	{
                		// schickt einen Befehl ( kann beliebig oft "zwischendurch" aufgerufen werden ...)
                		if (((sslsocket != null) && sslsocket.isBound()) || ( (socket != null) && socket.isBound())) 
                		{		
            				// Befehl senden
        					sendMessage(Befehl);
        					Befehl = "";
                		}
                	}
	                else if ((mClose) && !Befehl.equals(""))     // Befehl gesetzt und NICHT persistente Verbindung gewünscht
	                {
        				// Befehl exec. ohne Antwort		        
						if (((sslsocket != null) && sslsocket.isBound()) || ( (socket != null) && socket.isBound())) 
	        			{
	        				String[] befehle;
	        				if (Befehl.contains("\n")) 
	        				{
	        					befehle = Befehl.split("\\n");	
	        					for (int i=0; i < befehle.length; i++) 
	        					{
	        						sendMessage(befehle[i]);
	        						Thread.sleep(socketTimeout);
	        					}	        					
	        				} else sendMessage(Befehl);
	        				Befehl = "";
	        				stopClient();
	        			}
	                }
        			else if (Befehl.equals(""))
        			{
		                // Antwort des Servers empfangen
	                    if (useSSL && sslsocket != null) // SSL
	                    {
	                        try {
	                                int r = sslsocket.getInputStream().read();
	                                if (r == 13 || r == -1) // bei Zeichen CR oder Verbindungsende verlassen
	                                { 
	                                	serverMessage = empfang;
	                                	empfang = "";	                                	
	                                	stopClient(); // Daten empfangen, Verbindung beenden
	                                }
	                                else empfang += (char)r;
	                        } catch (SocketTimeoutException ste) 
	                        { 
                  				serverMessage = empfang;
                  				empfang = "";
	                    		stopClient(); // Timeout, Verbindung beenden
	                        }
	                    }
	                
	                    if (!useSSL && socket != null && in.ready() ) // Non-SSL
	                    {
	                    	serverMessage = in.readLine();
	                    }

	                    if (serverMessage != null && mMessageListener != null) 
	                    {
	                    	// Nachricht an den Listener weitergeben
	                    	mMessageListener.messageReceived(serverMessage);
	                    }
	                    serverMessage = null;
        			}
        			else Log.e("SSL Server", "FEHLER unbekannter Befehl: " + Befehl);
	            
                }
            }
            catch (Exception e) 
            {
                Log.e("TCP Server", "S: Error", e);
            } 
            finally 
            {
                //the socket must be closed. It is not possible to reconnect to this socket
                // after it is closed, which means a new socket instance has to be created.
            	if (useSSL) 
            	{
            		if (out != null) out.close();
            		if (sslsocket != null) sslsocket.close();
                } else 
                {
            		if (out != null) out.close();
            		if (in != null) in.close();
            		if (socket != null) socket.close();	                        	        	
                }
            }

        } catch (Exception e) 
        {
            Log.e("TCP Server", "C: Error", e);
        }
    }
}
