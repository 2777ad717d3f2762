/*
 * Builds the JSON command strings sent to the server, obscures the password fields in them, and
 * supplies helpers for parsing numbers, checking IPv4 text and deriving a server address from the
 * device's own addresses. The static fields are shared state: getServerJson, getServerJson2 and
 * getServerJson7 read myBenutzer, myPass, myKey and myToken, so these must be set before a request
 * is built. While myToken is empty, a request carries the encrypted password instead of the token.
 * enCrypt and deCrypt are inverse XOR-plus-Base64 steps over the same key, and ohnePass uses
 * myTJSONData to mask PASS in a JSON string.
 */
package net.sytelix.maussk;

import android.util.Base64;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

public class myFunction{

// ##### Server Daten ################################################

static boolean GC_ein=false;
static int debug2=0;
static int anz_screens=0;

static boolean lmn7 = false;
static String myBenutzer        ="";
static String myPass            ="";
static String mdPass            ="";
/**
 * Once non-empty, requests send TOKEN instead of PASS, except AUTH in getServerJson, which always
 * sends PASS.
 */
static String myToken           ="";
static String myKey             =""; // ServerKey
/**
 * Only consulted by enCrypt when the key is empty: true gives Base64 of the password, false gives
 * it unchanged.
 */
static boolean   useServerKey   = true;



// ------------------------------------------------------------------------------------------------

public static String getMDJson(String Befehl,String BText){
try {
//  {"BEFEHL":"LPRN","PASS":"fffff","TEXT":"RECHNER1 SCHRANK VERSTELLEN\nKabelsalat\n"}

      JSONObject jo = new JSONObject();
      jo.put("BEFEHL", Befehl);
      // BText and mdPass must be non-null, since isEmpty is called on them; empty values leave
      // their keys out.
      if(!BText.isEmpty())  jo.put("TEXT", BText);
      // The password is only reordered in pairs by vtr, not encrypted with myKey.
      if(!mdPass.isEmpty()) jo.put("PASS", vtr(mdPass));

      return jo.toString();
   }
   catch (JSONException e1) {
      e1.printStackTrace();
      return"";
   }
}

public static String getServerJson(String Befehl,String Raum,String BText){
try {
      JSONObject jo = new JSONObject();
      jo.put("BEFEHL", Befehl);
      // For UDAT the same two arguments are sent as DATEI and DATEINAME instead of RAUM and TEXT.
      if(Befehl.equals("UDAT")) {
         if (!Raum.isEmpty())  jo.put("DATEI",     Raum);
         if (!BText.isEmpty()) jo.put("DATEINAME", BText);
      }
      else{
         if (!Raum.isEmpty()) jo.put("RAUM",  Raum);
         if (!BText.isEmpty())jo.put("TEXT",  BText);
      }
      // GCLR and GKEY are built without user name or credentials.
      if (!Befehl.equals("GCLR") && !Befehl.equals("GKEY")){
         jo.put("BENUTZER", myBenutzer);
         if (myToken.isEmpty() || Befehl.equals("AUTH"))
                jo.put("PASS", enCrypt(myPass,myKey));
            else jo.put("TOKEN",myToken);
      }

      return jo.toString();
   }
   catch (JSONException e1){
      e1.printStackTrace();
      return"";
   }
}

public static String getServerJson2(String Befehl,String Raum,String Raum2){
try {
      JSONObject jo = new JSONObject();
      jo.put("BEFEHL", Befehl);
      if (!Raum.isEmpty())  jo.put("RAUM",  Raum);
      if (!Raum2.isEmpty()) jo.put("RAUM2", Raum2);
      jo.put("BENUTZER", myBenutzer);
      // Unlike getServerJson, there is no AUTH case here, so a stored token always wins.
      if (myToken.isEmpty()) jo.put("PASS", enCrypt(myPass,myKey));
         else                jo.put("TOKEN",myToken);

      return jo.toString();
   }
   catch (JSONException e6) {
     e6.printStackTrace();
     return"";
   }
}

// für lmn7 ---------------------------------------------------------------------------------------

public static String getServerJson7(String Befehl,String Raum,String Raum2,String UserList) {
try {
      JSONObject jo = new JSONObject();
      jo.put("BEFEHL", Befehl);
      // USERLIST and BENUTZER are always present, even when empty.
      jo.put("USERLIST", UserList);
      jo.put("BENUTZER", myBenutzer);
      if (!Raum.isEmpty())  jo.put("RAUM",  Raum);
      if (!Raum2.isEmpty()) jo.put("RAUM2", Raum2);
      if (myToken.isEmpty())jo.put("PASS",  enCrypt(myPass,myKey));
         else               jo.put("TOKEN", myToken);

      return jo.toString();
   }
   catch (JSONException e1) {
      e1.printStackTrace();
      return"";
   }
}

// ##### Funktionen und Methoden ###########################################

// String To Int --------------------------------------------------------
public static int parseInteger(String string,int defaultValue) {
   try {
      return Integer.parseInt(string);
   }
   catch (NumberFormatException e) {
      return defaultValue;
   }
}
/**
 * Prüft, ob bei einer IP Adresse ein korrektes Format verwendet wurde
 * erwartetes Format: xxx.xxx.xxx.xxx
 */

// IP-Adresse auf Zulässigkeit prüfen -----------------------------------
public static boolean validIP(String ip) {
   // These two addresses match the pattern, so they are excluded here first.
   if(ip.equals("0.0.0.0") || ip.equals("255.255.255.255"))
      return false;
   String PATTERN = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}" +
                              "(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
   return ip.matches(PATTERN);
}

// In 'String S' das Passwort mit * überdecken --------------------------
public static String ohnePass(String s) {
   myTJSONData JD = new myTJSONData(s);
   // Text that is not a valid JSON object also yields an empty password, so it is returned
   // unchanged.
   if (JD.getPass().isEmpty())
      return s;
   else {
      JD.setPass("*");
      return JD.getString();
   }
}
/**
 * Kehrt die Reihenfolge der Zeichenpaare um, ein ungerades letztes Zeichen
 * steht danach am Ende; Texte bis 3 Zeichen bleiben unverändert
 */

public static String vtr(String t){
   String r="";
   String s=t;
   int l=t.length();
   if (l>3) {
      // An odd last character is split off and kept at the end; example "abcde": r becomes "e" and
      // s becomes "abcd".
      if (l % 2 == 1) {r=t.substring(l-1);l-=1;s=s.substring(0,l);}
      l/=2;
      // Each pair is prepended, so for "abcd" the loop yields "ab" then "cdab", giving "cdabe" for
      // "abcde".
      for (int n = 1; n<=l; n++)
          r =s.substring(n*2-2,n*2-1)+s.substring(n*2-1,n*2)+r;
   }
   else
        return t;

   return r;
}

/** -------------------------------------------------------------------------
 * Voraussetzung:
 * PW und KEY dürfen keine utf8 Sonderzeichen enthalten
 */
public static String enCrypt(String PW,String myKey){

  // With an empty key no XOR is applied.
  if (myKey.isEmpty()) {
     if (useServerKey) return Base64.encodeToString(PW.getBytes(), Base64.DEFAULT);
     else return PW;
  }
  int i=0;
  byte[]C=PW.getBytes();
  byte[]P=PW.getBytes();
  byte[]K=myKey.getBytes();

  // ver-entschlüsseln
  for (int n=0; n<PW.length(); n++) {
      // The key bytes are reused cyclically: with a 3-byte key, password bytes 0, 1, 2, 3 use key
      // bytes 0, 1, 2, 0.
      C[n]=(byte)(P[n]^K[i] & 0xFF);
      i++;
      if (i>K.length-1) i=0;
  }
  return Base64.encodeToString(C, Base64.DEFAULT);
}

public static String deCrypt(String B64,String myKey) {

   String C;
   try {
      // A Base64 decode failure returns the text "Dekodierungsfehler" instead of throwing.
      byte[]b1 = Base64.decode(B64, Base64.DEFAULT);
      C = new String(b1, "UTF-8");
   }
   catch (Exception ex)
       {return "Dekodierungsfehler";}
   // An empty key means enCrypt only Base64-encoded, so the decoded text is the password.
   if (myKey.isEmpty()) return C;

   int i=0;
   byte[]PW=C.getBytes();
   byte[]P =C.getBytes();
   byte[]K=myKey.getBytes();

   // ver-entschlüsseln
   for (int n=0; n<C.length(); n++) {
      // Same XOR with the cycling key as enCrypt; applying it twice restores the original bytes.
      PW[n]=(byte)(P[n]^K[i] & 0xFF);
      i++;
      if (i>K.length-1) i=0;
   }
   String res = "Dekodierungsfehler";
   try { // Bei utf8-Zeichen im Passwort funktioniert das nicht mehr!
      res = new String(PW, "UTF-8");
   }
   catch (Exception ex) {}
   return res;
}

// IP Adresse ermitteln --------------------------------------------------------------------

public static String getLocalIpAddress() {
   String alle="";
   try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
         NetworkInterface intf = en.nextElement();
         for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
            InetAddress inetAddress = enumIpAddr.nextElement();
            // Loopback and IPv6 addresses are skipped; the result is a comma-joined list, or
            // whatever was gathered before an exception.
            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address){
                if(alle.isEmpty())
                     alle=inetAddress.getHostAddress();
                else alle+=","+inetAddress.getHostAddress();
            }
         }
      }
   }
   catch (Exception ex) {Log.e("IP Address",ex.toString());}
   return alle;
}

public static String getServerIP() {
   String ip = "";
   // An empty address list splits into one empty element, so the length check below always passes.
   String[] IPs = getLocalIpAddress().split(",");
   if (IPs.length > 0) {
      for (int n = 0; n < IPs.length; n++){
         String[] adr = IPs[n].split("\\.");
         if(adr.length == 4 && adr[0].equals("10")){
            int z = parseInteger(adr[1],16)/16;
            z = 16 * z;
            ip = "10."+z+".1.1";
         }
      }
      // A 10.x address takes precedence; with several, the last one in the list decides.
      if(!ip.isEmpty()) return ip;

      for (int n = 0; n < IPs.length; n++){
         String[] adr = IPs[n].split("\\.");
         if(adr.length == 4 && adr[0].equals("172") && adr[1].equals("16")){
            int z = parseInteger(adr[2],16)/16;
            z = 16 * z;
            ip = "10."+z+".1.1";
         }
      }
   }

      // Used when neither pass produced an address.
      if (ip.isEmpty()) ip = myBase.defServerIP;
   return ip;
}

/**
 * Freier Heap der App in MB
 */
public static long getFreeHEAP(){
    Runtime runtime = Runtime.getRuntime();
    // 1048576 bytes make one MB; integer division truncates, so the free value is max heap minus
    // used heap in whole MB.
    long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
    long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
    long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;
    return availHeapSizeInMB;
}
}
