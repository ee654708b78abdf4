/*
 * Lists the safehouses of the player's team as a JSON array fetched in the background. The
 * constructor copies the team id, credentials and server host from the shared preferences.
 * doInBackground calls readSafehouses, which posts the team id with a Basic Authorization header
 * and returns the response text, and turns that text into a JSONArray; onPostExecute saves it for
 * getErgeniss, which is null until then.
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
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

class ParseTeamSafehouses extends AsyncTask<String,Void,JSONArray> implements Serializable
{
	    public static final String PREFS_NAME = "AssassinPreferences";
		
    	/**
    	 * Set only in onPostExecute; null beforehand and after a failed request or parse.
    	 */
    	JSONArray ergeniss1 = null;
        @SuppressWarnings("unused")
		private Exception exception;
        private String playername = "";
        private String userid = "";
        private String myteam = "";
        private String security_token = "";
        private String security_key = "";
        private String security = "";        
		private String servername = "";
        
        @SuppressWarnings("deprecation")
		public ParseTeamSafehouses( Context Activitycontext ) {
			
			SharedPreferences settings = Activitycontext.getSharedPreferences(PREFS_NAME, 0);
			playername = settings.getString("playername", "none");
		    // A missing MYTEAM falls back to "0", which is then sent as the team id.
		    myteam =  settings.getString("MYTEAM", "0");
		    
		    security_token =  settings.getString("security_token", "");
		    security_key   =  settings.getString("security_key", "none");
		    // Combined as token:key, the pair readSafehouses encodes into the Authorization
		    // header.
		    security = security_token + ":" + security_key;
		    servername =  settings.getString("servername", "");
	    
  		}
        /**
         * Blocking network call that doInBackground runs on the worker thread; it yields the raw
         * body, or an empty string on a non-200 status or any caught exception.
         */
        public String readSafehouses(){
               
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://" + servername + "/Assassin/API/get_team_safehouses.php");
			StringBuilder builder = new StringBuilder();                            
			try {
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new BasicNameValuePair("teamid", myteam));
				// If building the entity throws, the header on the next line is not set, yet the
				// request below is still executed.
				httppost.setEntity(new UrlEncodedFormEntity(nvps));
				// Base64.NO_WRAP avoids a trailing line break that would corrupt the header value.
				httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
			} catch (IOException e) {
            }
            try {
                HttpResponse response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Other statuses are ignored, leaving the result empty.
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
     
                } 
            } catch (ClientProtocolException e) {
                    // Writing exception to log
                    e.printStackTrace();
            } catch (IOException e) {
                    // Writing exception to log
                    e.printStackTrace();
            }
            return builder.toString();
    }
        
        // where is the JSON? In an Async Task
        @SuppressWarnings("deprecation")
		protected JSONArray doInBackground(String... urls) {
            try {
                    // JSONArray throws on text that is not a JSON array, so an empty body ends in
                    // the catch and a null return.
                    JSONArray jsonArray = new JSONArray(readSafehouses());
                    return jsonArray;
                } catch (Exception e) {
                   this.exception = e;
                   return null;
                } 
        }
         // Okay, we got the JSON, but I want to give it to the UI thread, so its available
        @Override
        protected void onPostExecute(JSONArray objekt) {
            // Executes on the UI thread once doInBackground finishes; getErgeniss reads what is
            // stored here.
            ergeniss1 = objekt;
        }
        // and relay the ergebniss to a caller-method
        public JSONArray getErgeniss(){
            return ergeniss1;
        }
        
}
