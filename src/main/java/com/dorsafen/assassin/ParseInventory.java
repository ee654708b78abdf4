/*
 * Fetches the player's own items from the game server on a background thread. The constructor
 * reads the user id, the credentials and the server host from shared preferences once.
 * readInventory posts the user id and returns the body text. doInBackground turns the body into a
 * JSON array, or into null when the request or the parse fails. onPostExecute stores the array,
 * and callers read it with getErgeniss after the task is done.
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

class ParseInventory extends AsyncTask<String, Void, JSONArray> implements Serializable
{
	
	/**
	 * Inventory array after completion; null beforehand and on failure.
	 */
	JSONArray ergeniss1	= null;
	public static final String PREFS_NAME = "AssassinPreferences";

	
	private String houseid = "";
	private String userid = "";
	private String security_token = "";
	private String security_key = "";
	private String security = "";
	private String mylat = "";
	private String mylon = "";
	private String servername = "";
    private Exception exception;
    
    /**
     * Only userid, the credentials and servername are read; houseid, mylat and mylon keep their
     * empty initial values. A missing userid falls back to "0".
     */
    public ParseInventory(Context c)
	{
		
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
	
	    security_token = settings.getString("security_token", "");
	    security_key = settings.getString("security_key", "none");
	    security = security_token + ":" + security_key; 	    
	    userid = settings.getString("userid", "0");
	    servername = settings.getString("servername","");
	    
	}
	
	 /**
	  * Posts userid to the items endpoint and returns the body with line breaks stripped, or an
	  * empty string on a non-200 status or an exception.
	  */
	 public String readInventory() {
	     	HttpClient httpClient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost("https://" + servername + "/Assassin/API/get_myitems.php");

	        StringBuilder builder = new StringBuilder();

	        try {
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        	nameValuePairs.add(new BasicNameValuePair("userid", userid));
	        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        	// The header value is "Basic " followed by the single-line Base64 of token:key.
	        	httppost.setHeader("Authorization", "Basic " +
				        Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
	        } catch (IOException e) {
	        }
	        try {
	            HttpResponse response = httpClient.execute(httppost);
	            StatusLine statusLine = response.getStatusLine();
            	int statusCode = statusLine.getStatusCode();
            	// Other status codes produce an empty result rather than an exception.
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
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return builder.toString();
	    }
	
    @Override
    protected JSONArray doInBackground(String... urls) {
        try {
            JSONArray array = new JSONArray(readInventory());
            return array;
        } catch (Exception e) {
            this.exception = e;
            return null;
        }
    }
    
 
    @Override
    protected void onPostExecute(JSONArray objekt) {
    	// Only records the result; getErgeniss is the way to read it.
    	ergeniss1 = objekt;
    }
    
    public JSONArray getErgeniss()
    {
    	return ergeniss1;
    }
}
