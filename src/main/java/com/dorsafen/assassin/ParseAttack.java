/*
 * Sends an attack request naming the two players and the weapon stored in preferences, then passes
 * the parsed JSON array reply to MainActivity. The constructor reads all request values and
 * credentials once. doInBackground runs readAttack on a worker thread and turns the body into a
 * JSONArray, and onPostExecute, on the main thread, saves that result and calls postAttack. The
 * context must be a MainActivity, because onPostExecute casts it and a ClassCastException would
 * follow otherwise.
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

class ParseAttack extends AsyncTask<String, Void, JSONArray> implements Serializable {
	JSONArray ergeniss1 = null;
	/**
	 * Set by doInBackground when reading or parsing fails; in that case the value handed to
	 * postAttack is null.
	 */
	public Exception exception;
	private Context ctx;
	private String attacker = "";
	private String victim  = "";
	private String weapon = "";
	public static final String PREFS_NAME = "AssassinPreferences";
	private String security_token="";
	private String security_key ="";
	private String security = "";
	private String servername = "";

	
	/**
	 * Returns the response lines concatenated with their line breaks dropped; a non-200 status or
	 * a caught I/O failure leaves the string empty.
	 */
	public String readAttack() {
		HttpClient client = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://"+this.servername+"/Assassin/API/attack.php");
		StringBuilder builder = new StringBuilder();
		try {
			
			// The capacity of 1 is only an initial size hint; the list grows to hold all three
			// form fields.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			 
			nameValuePairs.add(new BasicNameValuePair("attacker",attacker));
			nameValuePairs.add(new BasicNameValuePair("victim",victim));
			nameValuePairs.add(new BasicNameValuePair("weapon",weapon));
			
	
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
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
			
				// An empty body from readAttack makes the JSONArray constructor throw, so a failed
				// request ends in the catch below rather than in an empty array.
				JSONNodes = new JSONArray(readAttack());
			
		} catch (Exception e) {
			//This is an error in the server
			
			this.exception = e;
			
			return null;
		}
		return JSONNodes;
		
	}

	
	protected void onPostExecute(final JSONArray objekt) {
		
		ergeniss1  =   objekt;
		
		// postAttack also receives null after a failed request or parse, so it has to handle that
		// case.
		MainActivity mActivity = (MainActivity) this.ctx;
		mActivity.postAttack(ergeniss1);
		
	}
	
	
	public ParseAttack(Context c)
	{
		this.ctx = c ;
		SharedPreferences settings = this.ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The preference key is spelled "agressor"; the code that stores this value must write
		// under the same spelling or an empty string is sent.
		this.attacker = settings.getString("agressor", "");
		this.victim = settings.getString("victim", "");
		this.weapon = settings.getString("weapon", "");
		this.security_token = settings.getString("security_token", "");
		this.security_key = settings.getString("security_key", "none");
		this.security = this.security_token + ":" + this.security_key;
		this.servername = settings.getString("servername", "");
		
	}
	

	public JSONArray getErgeniss() {
		return ergeniss1;
	}

	
	
	
}
