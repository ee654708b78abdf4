/*
 * Downloads the server's configuration entries for the current user, copies the relevant ones into
 * the AssassinPreferences store and then tells MainActivity to apply them. readConfig posts the
 * user id and keeps the raw body in result. doInBackground parses it into the task result, while
 * onPostExecute parses result again, matches each entry's confkey against a fixed set of keys and
 * writes the value under a local preference name. activateconfigs is called after the loop whether
 * parsing succeeded or not, so it may then run on previously stored values. The context must be a
 * MainActivity.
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
import org.json.JSONException;
import org.json.JSONObject;

class ParseConfig extends AsyncTask<String, Void, JSONArray> implements Serializable {
	JSONArray ergeniss1 = null;
	public Exception exception;
	private Context context;
	public static final String PREFS_NAME = "AssassinPreferences";
	private String userid = "";
	/**
	 * Array parsed again from result in onPostExecute; its entries are the ones copied into
	 * preferences.
	 */
	private JSONArray ArrayConfig;
	/**
	 * Raw body saved by readConfig so onPostExecute can parse it again on the main thread.
	 */
	private String result;
	private String level;
	private String security_token = "";
	private String security_key = "";
	private String security = "";
	private String servername = "";

	public String readConfig() {
		HttpClient client = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://" + this.servername
				+ "/Assassin/API/get_relevantconfigs.php");
		StringBuilder builder = new StringBuilder();

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			nameValuePairs.add(new BasicNameValuePair("userid", this.userid));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httppost.setHeader("Authorization", "Basic "
					+ Base64.encodeToString(this.security.getBytes(),
							Base64.NO_WRAP));

		} catch (IOException e1) {
		}

		try {
			HttpResponse response = client.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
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
		this.result = builder.toString();
		return builder.toString();
	}

	@Override
	protected JSONArray doInBackground(final String... urls) {
		JSONArray JSONNodes;

		try {
			// The parsed array becomes the task result passed to onPostExecute, whose loop reads
			// ArrayConfig instead.
			JSONNodes = new JSONArray(readConfig());

		} catch (Exception e) {
			// This is an error in the server

			this.exception = e;

			return null;
		}
		return JSONNodes;

	}

	@Override
	protected void onPostExecute(final JSONArray objekt) {
		this.ergeniss1 = objekt;
		JSONObject jUserdata;
		try {
			// Parses result rather than objekt; an empty body throws JSONException here, which
			// skips every write but still reaches activateconfigs.
			this.ArrayConfig = new JSONArray(this.result);

			if (this.ArrayConfig != null) {

				final SharedPreferences settings = this.context
						.getSharedPreferences(PREFS_NAME,
								Context.MODE_PRIVATE);
				this.level = settings.getString("level", "1");
				final Integer nextlevel = Integer.valueOf(this.level) + 1;

				// Example: with stored level "3", tempheath is "l3_health" and tempexp is
				// "l4_exp", so the current level's health entry and the next level's experience
				// entry are stored as myLevelMaxHealth and myLevelMaxExperience.
				final String tempheath = "l" + this.level + "_health";
				final String tempexp = "l" + nextlevel + "_exp";

				SharedPreferences.Editor editor = settings.edit();

				// Each entry must be an object with string fields confkey and value; a missing
				// field makes getString throw JSONException, which ends the loop.
				for (int i = 0; i < this.ArrayConfig.length(); i++) {
					jUserdata = this.ArrayConfig.getJSONObject(i);

					if (jUserdata.getString("confkey").equals(tempheath))
						editor.putString("myLevelMaxHealth",
								jUserdata.getString("value"));
					if (jUserdata.getString("confkey").equals(tempexp))
						editor.putString("myLevelMaxExperience",
								jUserdata.getString("value"));
					if (jUserdata.getString("confkey").equals("respawn_hrs"))
						editor.putString("RESPAWN_HRS",
								jUserdata.getString("value"));
					if (jUserdata.getString("confkey").equals(
							"min_time_to_hold_hideout")) {
						// Stored as an int, unlike the string entries above; readers must use
						// getInt, because SharedPreferences throws ClassCastException when a key
						// is read with the wrong type.
						editor.putInt("MIN_DAYS_TO_HOLD_HOUSE",
								Integer.valueOf(jUserdata.getString("value")));
					}
					if (jUserdata.getString("confkey").equals("maxattacksperhour")) {
						final int myattackslimit = Integer
								.valueOf(jUserdata.getString("value"));
						editor.putInt("MAXATTACKSPERHOUR",
								Integer.valueOf(jUserdata.getString("value")));
					}
					if (jUserdata.getString("confkey")
							.equals("check_actionarea"))
						editor.putString("SERVER_CHECKS_ACTIONAREA",
								jUserdata.getString("value"));

					if (jUserdata.getString("confkey").equals("safehouse_rent"))
						editor.putString("SAFEHOUSE_RENT",
								jUserdata.getString("value"));

					if (jUserdata.getString("confkey").equals("incognitotime")) {

						// A non-numeric value falls back to 0 instead of aborting the loop; the
						// same guard is repeated for the three keys below.
						int temp = 0;
						try {
							temp = Integer
									.parseInt(jUserdata.getString("value"));

						} catch (final NumberFormatException nfe) {
							temp = 0;
						}

						editor.putInt("incognitotime", temp);

					}

					if (jUserdata.getString("confkey").equals(
							"MIN_H_BTW_BURGLAR")) {

						int temp = 0;
						try {
							temp = Integer
									.parseInt(jUserdata.getString("value"));

						} catch (final NumberFormatException nfe) {
							temp = 0;
						}

						editor.putInt("MIN_H_BTW_BURGLAR", temp);

					}

					if (jUserdata.getString("confkey").equals(
							"MAX_DISTANCE_FOR_BURGLAR")) {

						int temp = 0;
						try {
							temp = Integer
									.parseInt(jUserdata.getString("value"));

						} catch (final NumberFormatException nfe) {
							temp = 0;
						}

						editor.putInt("MAX_DISTANCE_FOR_BURGLAR", temp);

					}

					if (jUserdata.getString("confkey").equals(
							"BURGLARY_ENABLED")) {

						int temp = 0;
						try {
							temp = Integer
									.parseInt(jUserdata.getString("value"));

						} catch (final NumberFormatException nfe) {
							temp = 0;
						}

						editor.putInt("BURGLARY_ENABLED", temp);

					}

					// commit runs once per entry inside the loop and writes synchronously, so
					// entries already handled stay saved if a later entry throws.
					editor.commit();

				}

			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		final MainActivity mActivity = (MainActivity) this.context;
		mActivity.activateconfigs();

	}

	/**
	 * Only userid, credentials and server name are read here; level is read later, in
	 * onPostExecute, so it reflects the stored value at that time.
	 */
	public ParseConfig(Context c) {
		this.context = c;
		final SharedPreferences settings = this.context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		this.userid = settings.getString("userid", "");
		this.security_token = settings.getString("security_token", "");
		this.security_key = settings.getString("security_key", "none");
		this.security = this.security_token + ":" + this.security_key;
		this.servername = settings.getString("servername", "");

	}

	public JSONArray getErgeniss() {
		return this.ergeniss1;
	}

}
