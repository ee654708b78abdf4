/*
 * Sends a purchase request for a house item to the game server on a background thread and keeps
 * the server's JSON array reply. The constructor reads the item id (dbid), the user id, the house
 * id, the credentials and the server host from shared preferences once, so these keys must be
 * written before the task is built. The context is used only there and is not kept. doInBackground
 * posts through readWeaponDetails and parses the reply. onPostExecute only stores the result, so
 * callers read it with getErgeniss once the task has finished.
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

class ParseHousePurchase extends AsyncTask<String, Void, JSONArray> implements Serializable
{
	
	/**
	 * Holds the parsed reply after onPostExecute; null before that, or when the request or the
	 * parse failed.
	 */
	JSONArray ergeniss1	= null;
	public static final String PREFS_NAME = "AssassinPreferences";

	private String security_token = "";
	private String security_key = "";
	private String security = "";
	private String servername = "";
    private Exception exception;
    
    private String dbid;
    private String userid;
    private String houseid;
    private String shoptype;
    
    
    /**
     * dbid, userid and houseid default to "0" when absent, and the server receives those values
     * unchanged. shoptype is read but not sent.
     */
    public ParseHousePurchase(Context c)
	{
		
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
	
	    security_token = settings.getString("security_token", "");
	    security_key = settings.getString("security_key", "none");
	    security = security_token + ":" + security_key;  
	    dbid = settings.getString("dbid", "0");
	    userid = settings.getString("userid", "0");
	    houseid = settings.getString("houseid", "0");
	    shoptype = settings.getString("shoptype","0");
	    servername = settings.getString("servername","");
	    
	}
	
	 /**
	  * Posts dbid, userid and houseid to the purchase endpoint and returns the body with line
	  * breaks removed. Without a 200 status, or after an exception, it returns an empty string.
	  */
	 public String readWeaponDetails() {
	     	HttpClient httpClient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost("https://" + servername + "/Assassin/API/purchasehouseitem.php");

	        StringBuilder builder = new StringBuilder();

	        try {
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        	nameValuePairs.add(new BasicNameValuePair("dbid", dbid)); 
	        	nameValuePairs.add(new BasicNameValuePair("userid", userid));
	        	nameValuePairs.add(new BasicNameValuePair("houseid", houseid));
	        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        	// The Basic credential is the Base64 of token:key with NO_WRAP, giving a
	        	// single-line header value.
	        	httppost.setHeader("Authorization", "Basic " +
				        Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
	        } catch (IOException e1) {
	        }
	        try {
	            HttpResponse response = httpClient.execute(httppost);
	            StatusLine statusLine = response.getStatusLine();
            	int statusCode = statusLine.getStatusCode();
            	// Only a 200 response is read; any other status gives an empty body.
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
            JSONArray array = new JSONArray(readWeaponDetails());
            return array;
        } catch (Exception e) {
            this.exception = e;
            return null;
        }
    }
    
 
    @Override
    protected void onPostExecute(JSONArray objekt) {
    	// No callback to the UI here; the result is only stored for getErgeniss.
    	ergeniss1 = objekt;
    }
    
    public JSONArray getErgeniss()
    {
    	return ergeniss1;
    }
}
