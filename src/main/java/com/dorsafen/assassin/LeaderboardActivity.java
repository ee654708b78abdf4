/*
 * Shows players ranked in the order the server returns them. onCreate clears the static Leaders
 * list, blocks on creatListOfLeaders to parse JSON rows into Leaderboard objects, and binds the
 * list to a LeaderboardAdapter. A row click toasts that row's id. onStart and onStop report
 * activity start and stop to GoogleAnalytics. getuserid is an AsyncTask that posts a username to a
 * server endpoint with a Basic Authorization header.
 */
package com.dorsafen.assassin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends Activity {

	/**
	 * Same preferences file name as the shop activity, so both read the same stored values.
	 */
	public static final String PREFS_NAME = "AssassinPreferences";

	ArrayAdapter<String> adapter;

	// Set an array of strings
	ArrayList<String> listItems = new ArrayList<String>();

	/**
	 * Static, so it survives across instances; onCreate clears it before creatListOfLeaders
	 * refills it.
	 */
	public static ArrayList<Leaderboard> Leaders = new ArrayList<Leaderboard>();

	ListView list;

	int clickCounter = 0;

	//blocks special characters from being entered
	private String blockCharacterSet = "~#^|$%&*!.:()[]{}?+-/\\;äöüß´`";
	/**
	 * Returns "" to drop the inserted text when all of it is a substring of blockCharacterSet, and
	 * null to accept it unchanged. Example: typing "?" alone is dropped, but pasting "a?" is kept
	 * because "a?" is not a substring of the set.
	 */
	private InputFilter filter = new InputFilter() {

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			if (source != null && blockCharacterSet.contains("" + source)) {

				return "";

			}

			return null;

		}

	};
	
	//receive the values of all players for the leaderboard
	private void creatListOfLeaders(){

		// get() below blocks the calling thread until the task ends.
		AsyncTask<String, Void, JSONArray> task = new ParseLeaderboard(this).execute();

		JSONArray ArrayLeaders;
		
		try {
			
			ArrayLeaders = task.get();

			// A null result yields a single row named "ERROR" with every other field empty.
			if (ArrayLeaders!=null){
				
				try{

					// Rows are appended in server order; the adapter numbers them by position, so
					// this order is the rank shown.
					for (int i = 0; i < ArrayLeaders.length(); i++) {

						JSONObject jLeader = ArrayLeaders.getJSONObject(i);
						
						String id = jLeader.getString("id");
						String name = jLeader.getString("nick");
						String level = jLeader.getString("level");
						String exp = jLeader.getString("experience");
						String kills = jLeader.getString("kills");
						String death = jLeader.getString("death");
						
						// The JSON "id" becomes the dbid; the numeric row id is 0 for every row.
						Leaders.add(new Leaderboard(0, name, level, kills, exp, death, id));
						
					}

				} catch(JSONException e){e.printStackTrace();}

			}
			
			else{ Leaders.add(new Leaderboard(0, "ERROR", "", "", "", "", ""));}

		} catch (InterruptedException e) {
			// Failures are only printed; Leaders keeps whatever rows were added before the
			// failure.
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}

	public void onBackPressed() {

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();

	}

	public void onStart() {

		super.onStart();

		// Paired with reportActivityStop in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

	}

	public void onStop() {

		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);

	}
	
	/**
	 * Takes a username as its first argument and returns the server's response body as a string.
	 */
	private class getuserid extends AsyncTask<String, Void, String> {

		private String Content;

		protected String doInBackground(String... gameid) {
			
			//get username which has this id
	        StringBuilder builder = new StringBuilder();

	        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	        
	    	// The token defaults to empty and the key to "none". They are joined as token:key and
	    	// Base64-encoded without line breaks for the Authorization header.
	    	String security_token = settings.getString("security_token", "");
	    	String security_key = settings.getString("security_key", "none");
	    	String security = security_token + ":" + security_key;

	        HttpClient client = new DefaultHttpClient();
	        // The host comes from the servername string resource and the path is fixed.
	        HttpPost httppost = new HttpPost("https://"+getResources().getString(R.string.servername)+"/Assassin/API/get_userid.php");

		    try {

		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("username", gameid[0]));

		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));  
		        
		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        String responseBody = client.execute(httppost, responseHandler);
		        Content = responseBody;

	        } catch (Exception e) {

	        	// On any exception the result becomes "NOK" followed by the exception's text.
	        	Content = "NOK" + e;

	        }
		    //second request reading the response line by line
		    try {
		    	// Executes the same post again. On status 200 the body, read line by line with the
		    	// line breaks dropped, replaces Content; otherwise Content keeps the value from
		    	// the first attempt.
		    	HttpResponse response = client.execute(httppost);

		        StatusLine statusLine = response.getStatusLine();
		        int statusCode = statusLine.getStatusCode();
		        if (statusCode == 200) {

		            HttpEntity entity = response.getEntity();
		            InputStream content = entity.getContent();
		            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		            String line;
		            while ((line = reader.readLine()) != null) {
		                builder.append(line);
		            }

		            Content = builder.toString();

		        }

		    } catch (ClientProtocolException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
			
			return Content;

		}

		/**
		 * Empty, so a caller can get the result only through get().
		 */
		protected void onPostExecute(String Content) {

		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must run before setContentView, which is why it comes ahead of the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leaderboard);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Clears the static list before refilling it, so reopening the activity does not duplicate
		// rows.
		Leaders.clear();

		// Get tracker.
		((TrackerActivity) getApplication()).getTracker(TrackerActivity.TrackerName.APP_TRACKER);

		creatListOfLeaders();

		final LeaderboardAdapter adapter = new LeaderboardAdapter(this);
		adapter.updateLeaders(Leaders);
		
		list = (ListView) findViewById(R.id.listView1);     
		list.setAdapter(adapter);

		final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

				// The dbid of the clicked row; the toast shows it even when it is empty or "0".
				String userid = adapter.getid(position);
				Toast.makeText(getApplicationContext(), "clicked id " + userid, Toast.LENGTH_LONG).show();
				if (!userid.equals("") && !userid.equals("0") ) {

				}

			}

		};

		list.setOnItemClickListener(listener);

	}

	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Locks the screen to portrait whenever this callback receives a configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

}
