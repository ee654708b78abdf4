/*
 * Tells the game server that the player picks up an item into a given inventory slot, then reports
 * the server's text reply to MainActivity. The constructor reads the item id, the user id, the
 * next slot, the credentials and the server host from shared preferences once, so these must be
 * saved before the task is constructed. doInBackground returns the raw body from readWeaponDetails
 * without parsing it. onPostExecute then calls itemacquired with that text and the label
 * "inventory". The call is made even when the request failed, in which case the text is empty.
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

class ParseItemPickup extends AsyncTask<String, Void, String> implements Serializable
{
	
	/**
	 * Reply text as delivered to onPostExecute; null until then.
	 */
	String ergeniss1	= null;
	private Context context;
	public static final String PREFS_NAME = "AssassinPreferences";
	private String itemid;
	private String nextslot;
	private String userid;
	private String security_token = "";
	private String security_key = "";
	private String security = "";
	private String servername = "";
    private Exception exception;
    /**
     * Set by readWeaponDetails to the same text it returns, so it matches the task result.
     */
    private String result = "";
    
    /**
     * The context must be a MainActivity, because onPostExecute casts it. itemid and nextslot
     * default to "0" when absent.
     */
    public ParseItemPickup(Context c)
	{
		context = c;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	
	    security_token = settings.getString("security_token", "");
	    security_key = settings.getString("security_key", "none");
	    security = security_token + ":" + security_key; 	    
	    itemid = settings.getString("itemid", "0");
	    userid = settings.getString("userid", "0");
	    servername = settings.getString("servername","");
	    nextslot = settings.getString("nextslot","0");
	    
	}
	
	 /**
	  * Posts userid, item and nextslot, and returns the body with line breaks removed; an empty
	  * string on a non-200 status or after a caught exception.
	  */
	 public String readWeaponDetails() {
	     	HttpClient httpClient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost("https://" + servername + "/Assassin/API/pickupitem.php");

	        StringBuilder builder = new StringBuilder();

	        try {
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        	nameValuePairs.add(new BasicNameValuePair("userid", userid));
	        	nameValuePairs.add(new BasicNameValuePair("item", itemid));
	        	nameValuePairs.add(new BasicNameValuePair("nextslot", nextslot));
	        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        	// The Basic credential is token:key encoded with NO_WRAP, so the header stays on
	        	// one line.
	        	httppost.setHeader("Authorization", "Basic " +
				        Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
	        } catch (IOException e) {
	        }
	        try {
	            HttpResponse response = httpClient.execute(httppost);
	            StatusLine statusLine = response.getStatusLine();
            	int statusCode = statusLine.getStatusCode();
            	// Only a 200 response contributes text; otherwise result stays empty.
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
	        result = builder.toString();
	        return builder.toString();
	    }
	
    @Override
    protected String doInBackground(String... urls) {
        
    	String ergebniss1 = readWeaponDetails();
    	return ergebniss1;
    		
    }
    
 
    @Override
    protected void onPostExecute(String objekt) {
    	ergeniss1 = objekt;
    		// Runs on the UI thread. It passes result, which equals objekt, so the activity gets
    		// the reply text, or an empty string after a failure.
    		MainActivity mActivity = (MainActivity)context;
    		mActivity.itemacquired(result,"inventory");
    	
    }
    
    /**
     * Null until onPostExecute has run.
     */
    public String getErgeniss()
    {
    	return ergeniss1;
    }
}
