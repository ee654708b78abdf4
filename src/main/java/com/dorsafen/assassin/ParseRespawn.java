/*
 * Sends a full-respawn request for the stored user to full_respawn.php on a background thread. The
 * constructor reads userid, the host and the credentials from AssassinPreferences. doInBackground
 * calls respawn, which POSTs userid with Basic auth and returns an empty string, and then hands
 * that string to the JSONArray constructor. Parsing "" throws, so the task result and getErgeniss
 * are null, and the JSONException is left in the public exception field.
 */
package com.dorsafen.assassin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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

class ParseRespawn extends AsyncTask<String, Void, JSONArray> implements Serializable 
{
    public static final String PREFS_NAME = "AssassinPreferences";
    
    
	/**
	 * Public, so a caller can read what doInBackground caught once the task has finished.
	 */
	public Exception exception;
	JSONArray ergeniss1=null;
	private String userid="";
	private String security_token="";
	private String security_key="";
	private String security="";
	private String servername="";

    public ParseRespawn(Context c)
    {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
        
        // Falls back to "0" when no user id has been stored.
        userid = settings.getString("userid", "0");
        security_token = settings.getString("security_token", "");
        security_key   = settings.getString("security_key", "none");
        // Credentials as token:key for the Basic header; the defaults give ":none".
        security=security_token+":"+security_key;
        
        servername =settings.getString("servername", "");

    }

    public String respawn() 
    {
	       HttpClient client = new DefaultHttpClient();
	       HttpPost httppost = new HttpPost("https://"+servername+"/Assassin/API/full_respawn.php");
	       StringBuilder builder = new StringBuilder();
	       try 
	       {
	    	   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	    	   nameValuePairs.add(new BasicNameValuePair("userid", userid));
	    	   // The UrlEncodedFormEntity constructor declares UnsupportedEncodingException, an
	    	   // IOException, which the catch after this block covers.
	    	   httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	   String webString = Base64.encodeToString(security.getBytes(), Base64.NO_WRAP);
	           // NO_WRAP keeps the Base64 value on one header line.
	           httppost.setHeader("Authorization", "Basic " + webString);

	       }
	       catch(IOException e){}

	       try 
	       {
	           // the response body is not read; the returned string stays empty
	           HttpResponse response = client.execute(httppost);
	           StatusLine statusLine = response.getStatusLine();
	           statusLine.getStatusCode();
	       } 
	       catch(ClientProtocolException e)
	       {
	           e.printStackTrace();
	       } 
	       catch(IOException e) 
	       {
	           e.printStackTrace();
	       }
	       return builder.toString();
    }

    protected JSONArray doInBackground(String... urls) 
    {
    	JSONArray jArray=null;
        try
        {
        	// respawn returns "", so this constructor throws a JSONException and jArray stays
        	// null.
        	jArray=new JSONArray(respawn());

        }
        catch (Exception e)
        {
            this.exception = e;
        }
        return jArray;
        
    }


    protected void onPostExecute(JSONArray objekt) 
    {
    	// Runs on the UI thread after doInBackground and stores its result, which is null here.
    	ergeniss1=objekt;
    }
    public JSONArray getErgeniss()
	{
		return ergeniss1;
	}
}
