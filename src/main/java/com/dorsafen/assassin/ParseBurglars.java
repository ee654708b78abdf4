/*
 * Fetches nearby entries from the get_nearbyburglars endpoint for the player's stored position and
 * drives MainActivity's map markers from the outcome. The constructor copies position, credentials
 * and server name from preferences. readHitmen posts the request with bounded timeouts,
 * doInBackground parses the reply into ergebniss1, and onPostExecute hands a non-null array to
 * setburglarmarkers. Read errors call delhitmenmarkers and parse failures call resetrunner and
 * delburglarmarkers, both from the worker thread, and every one of these calls casts the context
 * to MainActivity.
 */
package com.dorsafen.assassin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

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
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

class ParseBurglars extends AsyncTask<String, Void, JSONArray> implements Serializable {
	JSONArray ergeniss1 = null;
	private Exception exception;
	private Context context;
	private String playername = "";
	private String longitude;
	private String latitude;
	private String userid = "";
	public static final String PREFS_NAME = "AssassinPreferences";
	/**
	 * Parsed reply written by doInBackground and read again in onPostExecute; it is a separate
	 * field from ergeniss1, which getErgeniss returns.
	 */
	private JSONArray ergebniss1;
	private String result;

	private String security_token = "";
	private String security_key = "";
	private String security = "";
	private String servername = "";

	public String readHitmen() {
		HttpClient client = new DefaultHttpClient();
		final HttpParams httpParameters = client.getParams();
		// Connect timeout 5000 ms and socket read timeout 3000 ms cap how long the worker blocks;
		// an expired connect attempt arrives as ConnectTimeoutException below.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 3000);
		HttpPost httppost = new HttpPost("https://" + this.servername
				+ "/Assassin/API/get_nearbyburglars.php");
		StringBuilder builder = new StringBuilder();

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			nameValuePairs.add(new BasicNameValuePair("mylat", this.longitude));
			nameValuePairs.add(new BasicNameValuePair("mylon", this.latitude));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httppost.setHeader("Authorization", "Basic "
					+ Base64.encodeToString(security.getBytes(),
							Base64.NO_WRAP));

		} catch (IOException e1) {
		}

		try {

			HttpResponse response = client.execute(httppost);

			StatusLine statusLine = response.getStatusLine();

			int statusCode = statusLine.getStatusCode();

			// Only status 200 fills the builder; any other code returns an empty string, which
			// fails parsing in doInBackground and so clears the burglar markers there.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			}
		} catch (ConnectTimeoutException e) {

			// A connect timeout clears the hitmen markers and returns an empty string, which then
			// also takes the parse-failure path in doInBackground. This catch has to stay above
			// the IOException one, since ConnectTimeoutException is an IOException subtype and
			// Java rejects a subclass catch placed after its superclass.
			final MainActivity mActivity = (MainActivity) this.context;
			mActivity.delhitmenmarkers();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {

			// Any other I/O failure clears the same markers and also prints the stack trace.
			final MainActivity mActivity = (MainActivity) this.context;
			mActivity.delhitmenmarkers();
			e.printStackTrace();
		}
		this.result = builder.toString();
		return builder.toString();
	}

	@Override
	protected JSONArray doInBackground(final String... urls) {

		try {
			this.ergebniss1 = new JSONArray(readHitmen());

		} catch (Exception e) {
			this.exception = e;

			// Logged under the tag "EXCEPTION:" before resetrunner and delburglarmarkers are
			// called on the activity.
			Log.e("EXCEPTION:", e.toString());
			e.toString();
			final MainActivity mActivity = (MainActivity) this.context;
			mActivity.resetrunner();
			mActivity.delburglarmarkers();
			return null;
		}

		return this.ergebniss1;

	}

	protected void onPostExecute(final JSONArray objekt) {
		this.ergeniss1 = objekt;
		// Reads ergebniss1, which equals objekt when parsing succeeded; when it failed both are
		// null and no markers are set.
		final JSONArray ArrayBurglar = this.ergebniss1;

		if (ArrayBurglar != null) {

			// setze Burglar-Markers

			final MainActivity mActivity = (MainActivity) this.context;
			mActivity.setburglarmarkers(ArrayBurglar);

		}

	}

	public ParseBurglars(final Context c) {
		this.context = c;

		final SharedPreferences settings = this.context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		this.playername = settings.getString("playername", "none");
		this.userid = settings.getString("userid", "0");
		this.security_token = settings.getString("security_token", "");
		this.security_key = settings.getString("security_key", "none");
		this.security = this.security_token + ":" + this.security_key;
		this.longitude = settings.getString("mylongitude", "0");
		this.latitude = settings.getString("mylatitude", "0");
		this.servername = settings.getString("servername", "");

	}

	public JSONArray getErgeniss() {
		return this.ergeniss1;
	}

}
