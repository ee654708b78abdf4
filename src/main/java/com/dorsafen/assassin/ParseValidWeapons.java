/*
 * Loads, in the background, the list of weapons valid for the player's current attack distance
 * from the game server and keeps it as a JSON array. The constructor reads the user id, attack
 * distance, credentials and server host from the shared "AssassinPreferences" store once, so later
 * changes to those values are not seen by this instance. doInBackground calls readValidWeapons to
 * post the form and collect the raw body, then parses it. onPostExecute stores the result on the
 * UI thread, and getErgeniss hands it out.
 */
package com.dorsafen.assassin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/* 
 * Asynchroner Task der für die direkte Kommunikation mit dem Internet Server zuständig ist
 * und die gültigen Waffen für die aktuelle Angriffsdistanz vom Server lädt
 */

class ParseValidWeapons extends AsyncTask<String, Void, JSONArray>  implements Serializable{

	public static final String PREFS_NAME = "AssassinPreferences";

	// letzte Exception die im Asynchronen Task auftrat
    private Exception exception;
    
    // Instanzvariable Ergebniss welche ein JSON Array enthält. 
    JSONArray ergeniss1 = null;

    /**
     * Filled once by the constructor; security holds the credential pair that readValidWeapons
     * sends with every request.
     */
    private String playername = "", security_token = "", security_key = "", security = "", distance = "", servername="", userid="";
    
    public ParseValidWeapons(Context c) {
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
		playername = settings.getString("playername", "none");
        userid = settings.getString("userid", "0");
		security_token = settings.getString("security_token", "");
		security_key = settings.getString("security_key", "none");
		distance = settings.getString("attackdistance", "0");
		// Joined as "token:key", the user:password form that HTTP Basic authentication encodes.
		security = security_token + ":" + security_key;
		servername = settings.getString("servername","");
	}
    
	
    public String readValidWeapons(){
    	HttpClient httpclient; 
        HttpPost httppost;
        
    	httpclient = new DefaultHttpClient();  
        httppost= new HttpPost("https://"+servername+"/Assassin/API/get_validweapons.php");
    	
        StringBuilder builder=new StringBuilder();
        try {
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("userid", userid));
            nameValuePairs.add(new BasicNameValuePair("distance", distance));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // NO_WRAP keeps the Base64 text on one line, because a header value must not contain
            // line breaks.
            httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));        

        } catch (IOException e) {
		}  
    	
        try {
			HttpResponse response =    httpclient.execute(httppost);
			 StatusLine statusLine = response.getStatusLine();
			// Only a 200 response body is read; any other status leaves the builder empty.
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
		    BufferedReader reader=new BufferedReader(new InputStreamReader(content));
		    String line;
		    // readLine drops line terminators, so the lines are joined without separators; JSON
		    // still parses because line breaks may only appear as whitespace between tokens.
		    while ((line=reader.readLine()) != null) {
		        builder.append(line);
		    	}
		    	
			
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}     
		// Empty when the status was not 200 or the request failed, since those exceptions are only
		// printed.
		return builder.toString();
    }

    // Im Hintergrund kommen die Daten vom Server und werden geparsed
    @Override
    protected JSONArray doInBackground(String... urls) {
    	JSONArray jArray = null;

        try {
        	// An empty body from a failed request makes the JSONArray constructor throw a
        	// JSONException, so every failure ends in the catch below with null returned.
        	jArray = new JSONArray(readValidWeapons());
        	return jArray;
        } catch (Exception e) {
            this.exception = e;
            return jArray;
        }
    }
    
    // Nach dem Data IO die Variablen setzen 
    @Override
    protected void onPostExecute(JSONArray objekt) {
        // Runs on the UI thread after doInBackground and receives null when the request or parsing
        // failed.
        ergeniss1 = objekt;
    }
    
    // Getter Funktion um das Ergebnis der Abfrage auszulesen
    public JSONArray getErgeniss() {
        // Null until onPostExecute has run, and also after a failed request, so callers must wait
        // for completion and check for null.
        return ergeniss1;
    }
}
