/*
 * Sends a revitalize request for the stored player to the server on a background thread and keeps
 * the outcome for later reading. The constructor copies the user id, health value, heal item,
 * server host and credentials from shared preferences once, so later preference changes do not
 * reach an already built task. doInBackground calls respawn, which posts those values as a form
 * with a Basic Authorization header, and then parses the returned text as a JSON array.
 * onPostExecute stores that array on the UI thread, and getErgeniss returns it.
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

class ParseRevitalize extends AsyncTask<String, Void, JSONArray> implements Serializable {

	/**
	 * Preferences file name; the other Parse tasks in this package use the same value, so they all
	 * read one settings store.
	 */
	public static final String PREFS_NAME = "AssassinPreferences";
	/**
	 * Set only by onPostExecute, so it is null before the task finishes and also after a failed
	 * parse.
	 */
	JSONArray ergeniss1 = null;

	private String userid="";
	private String sethealth="";
	private String security_token = "";
	private String security_key = "";
	private String security="";
	private String healitem="";
	private String servername="";


	/**
	 * Receives whatever doInBackground caught while building or parsing the response; it stays
	 * null on success.
	 */
	public Exception exception;
	/**
	 * Missing keys fall back to "0" for ids and values, an empty token, "none" for the key and an
	 * empty host. The credential pair is joined as token:key, so token "abc" with key "xyz" gives
	 * "abc:xyz".
	 */
	public ParseRevitalize(Context mycontext){
		SharedPreferences settings = mycontext.getSharedPreferences(PREFS_NAME, 0);
		userid = settings.getString("userid", "0");
		sethealth = settings.getString("sethealth", "0");   
		healitem = settings.getString("healitem", "0"); 
		security_token = settings.getString("security_token", "");
		security_key = settings.getString("security_key", "none");
		security=security_token+":"+security_key;
		servername = settings.getString("servername", "");

	}

	/**
	 * Builds the form POST to revitalize.php on the stored host and returns the builder contents
	 * as a string. Network errors are only printed, so the method always returns normally.
	 */
	public String respawn() {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://"+servername+"/Assassin/API/revitalize.php");
		StringBuilder builder = new StringBuilder();
		try{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("userid", userid ));
			nameValuePairs.add(new BasicNameValuePair("sethealth", sethealth ));
			nameValuePairs.add(new BasicNameValuePair("healitem", healitem ));
			// UnsupportedEncodingException is a subclass of IOException, so the empty catch below
			// also swallows it, and then the Authorization header is never set.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Basic scheme: Base64 of token:key, with NO_WRAP so that no line break ends up inside
			// the header value.
			httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
		}
		catch(IOException e) {
		}

		try{
			// This is a blocking network call, so it has to run off the main thread, which is why
			// it is reached from doInBackground.
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			statusLine.getStatusCode();

		}
		catch(ClientProtocolException e){
			e.printStackTrace();
		}
		catch(IOException e){
			e.printStackTrace();	
		}

		return builder.toString();
	}

	@Override
	protected JSONArray doInBackground(String... strings) {
		try {

			// An empty or non-JSON string makes the JSONArray constructor throw JSONException,
			// which lands in the catch and yields null.
			JSONArray jsonObject = new JSONArray(respawn());
			return jsonObject;

		} catch (Exception e) { 
			this.exception = e;

			return null;
		}


	}

	@Override
	protected void onPostExecute(JSONArray ergeniss) {

		// Runs on the UI thread after doInBackground and receives its return value, which is null
		// on failure.
		ergeniss1 = ergeniss;

	}


	public JSONArray getErgeniss() {


		return ergeniss1;

	}

}
