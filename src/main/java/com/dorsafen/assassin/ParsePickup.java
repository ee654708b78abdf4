/*
 * Asks aquireitem.php to hand an item to the stored user and passes the raw reply back to
 * MainActivity. The constructor keeps the Context and reads itemid, userid, the host and the
 * credentials from AssassinPreferences. doInBackground runs readWeaponDetails, which POSTs itemid
 * and userid with Basic auth and returns the body as plain text without parsing it. onPostExecute
 * stores that text and calls itemacquired on the activity from the UI thread.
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

class ParsePickup extends AsyncTask<String, Void, String> implements Serializable 
{
    public static final String PREFS_NAME = "AssassinPreferences";
    
    private Exception exception;
    /**
     * Kept for the callback in onPostExecute; it must be a MainActivity, or the cast there throws
     * ClassCastException.
     */
    private Context context;

	String ergeniss1=null;
	private String security_token="";
	private String security_key="";
	private String security="";
	private String servername="";
	private String userid;
	private String itemid;
	private String result = "";
	private String nextslot;
	private String shoptype;

    public ParsePickup(Context c)
    {
    	context=c;
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
        
        security_token = settings.getString("security_token", "");
        security_key   = settings.getString("security_key", "none");
        // token:key for the Basic header; with nothing stored it becomes ":none".
        security=security_token+":"+security_key;
        // itemid and userid each fall back to "0" when nothing has been stored.
        itemid   = settings.getString("itemid", "0");
        userid   = settings.getString("userid", "0");
        
        servername =settings.getString("servername", "");

    }

    public String readWeaponDetails() 
    {
	       HttpClient client = new DefaultHttpClient();
	       HttpPost httppost = new HttpPost("https://"+servername+"/Assassin/API/aquireitem.php");
	       StringBuilder builder = new StringBuilder();
	       try 
	       {

	    	   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	    	   nameValuePairs.add(new BasicNameValuePair("itemid", itemid));
	    	   nameValuePairs.add(new BasicNameValuePair("userid", userid));

	    	   httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	   // NO_WRAP keeps the credentials on a single header line.
	    	   String webString = Base64.encodeToString(security.getBytes(), Base64.NO_WRAP);
	           httppost.setHeader("Authorization", "Basic " + webString);

	       }
	       catch(IOException e){}

	       try 
	       {
	           HttpResponse response = client.execute(httppost);
	           StatusLine statusLine = response.getStatusLine();
	           int statusCode = statusLine.getStatusCode();
	           // A reply with any other status leaves builder empty, and that "" is still passed
	           // to itemacquired.
	           if(statusCode == 200)
	           {
	               HttpEntity entity = response.getEntity();
	               InputStream content = entity.getContent();
	               BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	               String line;

	               // readLine drops line breaks, so a multi-line reply reaches the activity as one
	               // line.
	               while((line = reader.readLine()) != null) 
	               {
	                   builder.append(line);
	               }
	           } 
	       } 
	       catch(ClientProtocolException e)
	       {
	           e.printStackTrace();
	       } 
	       catch(IOException e) 
	       {
	           e.printStackTrace();
	       }

		result= builder.toString();
	       
	       return builder.toString();
    }

    protected String doInBackground(String... urls) 
    {

    	// Network errors are caught inside readWeaponDetails, so here they normally show up as an
    	// empty string, not as an exception.
    	String ergebniss1 =  readWeaponDetails();
        return ergebniss1;
        
    }


    protected void onPostExecute(String objekt) 
    {
    	ergeniss1=objekt;
    	// The cast needs the Context given to the constructor to be a MainActivity.
    	MainActivity mActivity = (MainActivity)context;
    	// Runs on the UI thread, so the activity is called there; the second argument is the fixed
    	// string "userdata".
    	mActivity.itemacquired(ergeniss1,"userdata");
    }
    
    
    public String getErgeniss()
	{
		return ergeniss1;
	}
}
