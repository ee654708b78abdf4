/*
 * Fetches the items dropped near the player from the game server on a background thread and hands
 * the parsed JSON array to MainActivity. The constructor reads credentials, coordinates and the
 * server host from shared preferences once, so later changes to those keys are not seen by this
 * instance. doInBackground calls readHitmen, which posts the form and collects the response body,
 * then parses that body. onPostExecute runs on the UI thread and passes the array to
 * setdroppeditems only when parsing succeeded; any network or parse failure ends in a null result
 * and no callback.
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
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

class ParseDroppeditems extends AsyncTask<String, Void, JSONArray> implements Serializable
{
	
	/**
	 * Result as delivered to onPostExecute and read through getErgeniss; stays null until the task
	 * finishes, and after a failure.
	 */
	JSONArray ergeniss1	= null;
	public static final String PREFS_NAME = "AssassinPreferences";
	private String playername = "";
	private String userid = "";
	private String security_token = "";
	private String security_key = "";
	private String security = "";
	private String servername = "";
	private String result;
	private Context context;
	private String longitude;
	private String latitude;
    private JSONArray ergebniss1;
    private Exception exception;
    
    
    /**
     * The context must be a MainActivity, because onPostExecute casts it. Missing keys fall back
     * to defaults, and security joins token and key with a colon, e.g. token abc and key xyz give
     * abc:xyz as the Basic credential.
     */
    public ParseDroppeditems(Context c)
	{
		context = c;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	
        playername = settings.getString("playername", "none");
	    userid = settings.getString("userid","0");
	    security_token = settings.getString("security_token", "");
	    security_key = settings.getString("security_key", "none");
	    security = security_token + ":" + security_key;       
	    longitude = settings.getString("mylongitude","0");
	    latitude = settings.getString("mylatitude","0");
	    servername = settings.getString("servername","");
	}
	
	 /**
	  * Returns the response body as one string with line breaks dropped. Any status other than
	  * 200, or any caught exception, leaves it empty, and an empty string then fails JSON parsing
	  * in doInBackground.
	  */
	 public String readHitmen() {
	     	HttpClient httpClient = new DefaultHttpClient();
	        HttpParams httpParameters = httpClient.getParams();
	        
	        // 5000 ms to establish the connection; the 3000 ms read timeout below applies once
	        // connected.
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
	        // Set the default socket timeout (SO_TIMEOUT)
	        // in milliseconds which is the timeout for waiting for data.
	        HttpConnectionParams.setSoTimeout(httpParameters, 3000);

	        HttpPost httppost = new HttpPost("https://" + servername + "/Assassin/API/get_droppeditems.php");
 

	        StringBuilder builder = new StringBuilder();

	        try {
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        	nameValuePairs.add(new BasicNameValuePair("mylat", longitude));
	        	nameValuePairs.add(new BasicNameValuePair("mylon", latitude));
	        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        	// NO_WRAP keeps the Base64 text on a single line, which a header value needs.
	        	httppost.setHeader("Authorization", "Basic " +
				        Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
	        } catch (IOException e) {
	        }
	        try {
	            
	            HttpResponse response = httpClient.execute(httppost);
	            StatusLine statusLine = response.getStatusLine();
	            int statusCode = statusLine.getStatusCode();
	            // Only a 200 body is read; other statuses return an empty string.
	            if (statusCode == 200) {
	                HttpEntity entity = response.getEntity();
	                InputStream content = entity.getContent();
	                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	                String line;
	                // readLine strips line terminators, so the lines are joined directly with
	                // nothing in between.
	                while ((line = reader.readLine()) != null) {
	                    builder.append(line);
	                }
	            }
	        } catch (ConnectTimeoutException e) {
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        result = builder.toString();
	        return builder.toString();
	    }

    @Override
    protected JSONArray doInBackground(String... urls) {
        try {
            ergebniss1 = new JSONArray(readHitmen());
            return ergebniss1;
        } catch (Exception e) {
            this.exception = e;
            return null;
        }
    }
    
 
    @Override
    protected void onPostExecute(JSONArray objekt) {
    	ergeniss1 = objekt;
    	// This checks the field that doInBackground sets only on a successful parse, so
    	// setdroppeditems is reached only with a parsed array.
    	JSONArray ArrayDroppeditems= this.ergebniss1;
    		if(ArrayDroppeditems != null){
    			MainActivity mActivity = (MainActivity)context;
    			
    			mActivity.setdroppeditems(ArrayDroppeditems);
    		}
    }
    
    /**
     * Null before onPostExecute has run or when the task failed.
     */
    public JSONArray getErgeniss()
    {
    	return ergeniss1;
    }
}
