/*
 * Sends a purchase request for the stored user id and ammo type to the configured server and
 * parses the reply body as a JSON array. The constructor reads every input from the
 * AssassinPreferences store once, so values written after construction are not sent. When the task
 * runs, doInBackground calls readWeaponDetails off the main thread, and onPostExecute stores the
 * parsed array where getErgeniss returns it.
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

class ParseAmmoPurchase extends AsyncTask<String, Void, JSONArray> implements Serializable {
	/**
	 * Result handed over on the main thread by onPostExecute; it stays null until then, and is
	 * null after it if the reply could not be read or parsed.
	 */
	JSONArray ergeniss1 = null;
	private Exception exception;

	public static final String PREFS_NAME = "AssassinPreferences";
	
	
	private String userid,ammotype;
	private String security_token="";
	private String security_key ="";
	/**
	 * Token and key joined as "token:key" in the constructor and sent Base64-encoded in an HTTP
	 * Basic Authorization header.
	 */
	private String security = "";
	private String servername = "";
	
	/**
	 * Blocks on the POST and returns the body lines joined without their line breaks; a status
	 * other than 200 or a caught network error returns an empty string, which then fails JSON
	 * parsing in doInBackground.
	 */
	public String readWeaponDetails() {
		HttpClient client = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://"+this.servername+"/Assassin/API/purchaseammo.php");
		StringBuilder builder = new StringBuilder();

		
		try {
			
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			 
			nameValuePairs.add(new BasicNameValuePair("userid",userid));
			nameValuePairs.add(new BasicNameValuePair("ammotype",ammotype));
			
	
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// NO_WRAP keeps the encoded credentials on one line, because a line break inside the
			// header value would split the header.
			httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
			
			
		} catch (IOException e1) {
		}

		try {
		    HttpResponse response = client.execute(httppost);
		    StatusLine statusLine = response.getStatusLine(); 
		    if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		        HttpEntity entity = response.getEntity();
		        InputStream content = entity.getContent();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		        String line;
		        
		        while((line = reader.readLine()) != null) {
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
		
		JSONArray JSONNodes;
		try {
			// Any exception is recorded and turns the result into null, including the
			// JSONException raised for an empty or non-array body.
			JSONNodes = new JSONArray(readWeaponDetails());
			
		} catch (Exception e) {
			this.exception = e;

			return null;
		}
		return JSONNodes;
		
	}

	protected void onPostExecute(final JSONArray objekt) {
		ergeniss1  =   objekt;
	}
	
	
	/**
	 * Missing preference keys fall back to the defaults given here ("0" for userid, "none" for
	 * ammotype and security_key), so a request is still sent with those placeholder values.
	 */
	public ParseAmmoPurchase(Context c)
	{
		final Context ctx = c ;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this.security_token = settings.getString("security_token", "");
		this.security_key = settings.getString("security_key", "none");
		this.security = this.security_token + ":" + this.security_key;
		this.userid =  settings.getString("userid",     "0");
		this.ammotype = settings.getString("ammotype", "none");
		this.servername  = settings.getString("servername", "");
			

	}
	

	public JSONArray getErgeniss() {
		return ergeniss1;
	}

	
	
	
}
