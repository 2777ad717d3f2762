package net.sytelix.maussk;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCPClient2 class
 * 
 * Sendet einen einzelnen Befehl ohne SSL an den Server und schliesst die Verbindung wieder.
 */

public class TCPClient2 {

    private String serverIP = ""; 
    public static final int SERVERPORT = myBase.defMDPort;
    public boolean mRun = false;
    PrintWriter out;
    public int socketTimeout = myBase.defSOCKETTIMEOUT_CL;
	
	public void setIP(String ip)
	{
		serverIP = ip;
	}
	
    private void sendMessage(String message)
	{
		if (out != null && !out.checkError())
		{
			out.println(message);
			out.flush();
		}
	}

    public void run(String Befehl)
    {
    	mRun = true;
        Socket socket = null;

        try 
        {
        	//create a socket to make the connection with the server
    		socket = new Socket();
            socket.setReuseAddress(true);
    		socket.connect(new InetSocketAddress(serverIP, SERVERPORT), socketTimeout);

            //sends the message to the server
    		out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

        	// Befehl einmal senden, sobald die Verbindung steht
        	while (mRun) 
        	{
				if (socket.isConnected()) // wenn verbunden
				{
					sendMessage(Befehl);
					mRun = false;
				}
        	}
        }
        catch (Exception e) 
        {
            Log.e("TCP Clients", "S: Error", e);
        } 
        finally 
        {
            //the socket must be closed. It is not possible to reconnect to this socket
            // after it is closed, which means a new socket instance has to be created.
            try 
            {
           		if (out != null) out.close();
                socket.close();	                        	        	
            } catch (Exception e) 
            {
                Log.e("TCP Clients", "C: Error", e);
            }
        }
    }
}
