/*
 * Wraps one JSON object string so callers can read known fields without handling exceptions. The
 * constructor parses only text that, after trimming, starts with { and ends with }, and sets
 * isValid only for a non-empty object. Every getter then returns the field, or a default ("",
 * false or 0) when the object is invalid or the field is missing or of another type. setPass and
 * getString let ohnePass replace the password and serialise the result.
 */
package net.sytelix.maussk;

import org.json.JSONException;
import org.json.JSONObject;

public class myTJSONData {

/**
 * Kapselung von JSON-Strings
 *
 * Beispiel-Json-String:
 * {
 * "BEFEHL": "LOGIN",
 * "RAUM":   "meinRaum",
 * "TEXT":   "anmelden",
 * "PASS":    DxKlli3xds,
 * }
 */

private JSONObject jData;
/**
 * Stays false for null-free text that fails the brace check, fails to parse, or parses to {}.
 */
public Boolean isValid = false;

   public myTJSONData(String s){
      String s1 = s.trim();
      // s must be non-null because trim is called; a parse error is printed and leaves isValid
      // false.
      if (s1.length() > 1 && Character.toString(s1.charAt(0)).equals("{") && s1.substring(s1.length() - 1).equals("}"))
         try{
            jData = new JSONObject(s1);
            if(jData.length() > 0) isValid = true;
         }
         catch (JSONException e) {
            e.printStackTrace();
         }
   }

   public String getAntwort(){
      if (isValid){
         try{return jData.getString("ANTWORT");}
         catch (JSONException e)
             {return "";}
      }
      else return "";
   }

   public String getBenutzer(){
      if (isValid){
         try{return jData.getString("BENUTZER");}
         catch (JSONException e)
         {return "";}
      }
      else return "";
   }

   public String getREG(){
      if (isValid){
         try{return jData.getString("REG");}
         catch (JSONException e)
         {return "";}
      }
      else return "";
   }

   public Boolean getGeperrt(){
      if (isValid){
         try{return jData.getBoolean("GESPERRT");}
         catch (JSONException e)
         {return false;}
      }
      else return false;
   }

   /**
    * The file size is read from the DATEI field.
    */
   public int getFileSize(){
      if (isValid){
         try{return  jData.getInt("DATEI");}
         catch (JSONException e)
         {return 0;}
      }
      else return 0;
   }

   public String getPass(){
      if (isValid){
         try{return jData.getString("PASS");}
         catch (JSONException e)
         {return "";}
      }
      else return "";
   }

   public String getToken(){
      if (isValid){
         try{return jData.getString("TOKEN");}
         catch (JSONException e)
         {return "";}
      }
      else return "";
   }

   public Boolean getLMN7(){
      if (isValid){
         try{return jData.getBoolean("LMN7");}
         catch (JSONException e)
         {return false;}
      }
      else return false;
   }

   public Boolean getCRYPT(){
      if (isValid){
         try{return jData.getBoolean("CRYPT");}
         catch (JSONException e)
         {return false;}
      }
      else return false;
   }

   public int getTokentime(){
      if (isValid){
         try{return jData.getInt("TOKENTIME");}
         catch (JSONException e)
         {return 0;}
      }
      else return 0;
   }

   /**
    * Does nothing on an invalid object, so getString would still return "".
    */
   public void setPass(String p){
      if (isValid){
         try{jData.put("PASS",p);}
         catch (JSONException e)
         {e.printStackTrace();}
      }
   }

   /**
    * Invalid input serialises to "" rather than the original text.
    */
   public String getString(){
      if (isValid)
         return jData.toString();
      else
         return"";
   }
}
