/*
 * Sends a burglary request carrying the stored user id to the burglary endpoint and passes the raw
 * reply text, unparsed, to MainActivity.postBurglary. The constructor reads the id, credentials
 * and server name from preferences. doInBackground runs readBurglar on a worker thread, and
 * onPostExecute, on the main thread, stores the string and forwards it. The context passed in must
 * be a MainActivity.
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

class ParseBurglary extends AsyncTask<String, Void, String> implements Serializable {
	String ergeniss1 = null;
	public Exception exception;
	private Context ctx;
	private String attacker = "";

	
	public static final String PREFS_NAME = "AssassinPreferences";
	private String security_token="";
	private String security_key ="";
	private String security = "";
	private String servername = "";

	
	/**
	 * Joins the response lines without line breaks; a non-200 status or a caught I/O error yields
	 * an empty string rather than null.
	 */
	public String readBurglar() {
		HttpClient client = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://"+this.servername+"/Assassin/API/burglary.php");
		StringBuilder builder = new StringBuilder();
		try {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			 
			nameValuePairs.add(new BasicNameValuePair("attacker",attacker));
			
			
	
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
	protected String doInBackground(String... urls) {
		try {
			
				
				// readBurglar catches the I/O errors it names, so a failed request normally
				// reaches postBurglary as an empty string; null comes only from an exception that
				// escapes into the catch below.
				String JSONNodes = new String(readBurglar());
			
			return  JSONNodes;
		} catch (Exception e) {
			
			this.exception = e;
			
			return null;
		}
		
		
	}

	protected void onPostExecute(String objekt) {
		ergeniss1  =   objekt;
		MainActivity mActivity = (MainActivity) this.ctx;
		// postBurglary is called on every completion, with the reply text, an empty string or
		// null.
		mActivity.postBurglary(ergeniss1);
		
	}
	
	
	public ParseBurglary(Context c)
	{
		this.ctx = c ;
		SharedPreferences settings = this.ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The single form field is filled from the "userid" key and defaults to an empty string.
		this.attacker = settings.getString("userid", "");
		this.security_token = settings.getString("security_token", "");
		this.security_key = settings.getString("security_key", "none");
		this.security = this.security_token + ":" + this.security_key;
		this.servername = settings.getString("servername", "");
	}
	

	public String getErgeniss() {
		return ergeniss1;
	}

	
	
	
}
