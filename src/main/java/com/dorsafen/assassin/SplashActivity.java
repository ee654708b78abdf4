/*
 * Runs the splash screen: it checks the network, resolves and pings the configured server, logs
 * in, compares the app version with the server's minimum and registers for push messages,
 * appending each step to a text box. onCreate starts the chain; when online it waits for
 * resolvehost, may start GCM registration when a user id is stored, then launches checkconnection.
 * checkconnection's onPostExecute then runs checklogin and checkversion, waiting for each, and
 * ends in setstatus. State is shared through fields: infotext gathers the log that reloadinfo
 * shows, and online, loginsucceeded and validversion decide which buttons setstatus makes visible.
 */
package com.dorsafen.assassin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity whose fields carry progress text and result flags between the UI thread and its
 * AsyncTask inner classes; settings come from the preferences file PREFS_NAME.
 */
public class SplashActivity extends Activity {
	public Boolean respawn;
	public String respawnstr;
	public String name ="";
	 public String namestring;
	 public String passstring;
	public String playername = "";
	public String userid;
	public boolean visibleonmap=false;
	public String item1name="none";
	public String item2name="none";
	public String item3name="none";
	public String item4name="none";
	public String item1refill="0";
	public String item2refill="0";
	public String item3refill="0";
	public String item4refill="0";
	public String item1dbid="0";
	public String item2dbid="0";
	public String item3dbid="0";
	public String item4dbid="0";
	public String health_refill;
	public Date lastkilldate;
	public String last_death = "";
	 public SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		public String itemname;
		public String RESPAWN_HRS = "0"; // Respawn in x hours
		HashMap<TrackerName,Tracker> mTrackers = new HashMap<TrackerName,Tracker>();
		public boolean playBackgroundMusic;
		public String infotext = "";
		/**
		 * Last ping output line split on "/"; setstatus reads index 4 as the latency.
		 */
		public String[] pingtime;
		/**
		 * Set to true only by checkconnection, after a socket to the server opened.
		 */
		public Boolean online = false;
		public int chars = 0;
		/**
		 * Filled by resolvehost from InetAddress.toString(), which has the form
		 * "hostname/address", so index 1 holds the numeric address or "ERROR".
		 */
		String[] DNSDATA;
		/**
		 * Set from the servername string resource in onCreate and used in every request URL.
		 */
		public String servername = "";
		SharedPreferences prefs;
		 Context context;

		/**
		 * Push registration id; empty until loaded from GCM preferences or returned by
		 * gcm.register, and sendregtoserver skips the upload while it is empty.
		 */
		public String regid = "";
		String SENDER_ID = "YOUR_SENDER_ID";
		GoogleCloudMessaging gcm;
		AtomicInteger msgId = new AtomicInteger();
		TextView mDisplay;
		
		public static final String EXTRA_MESSAGE = "message";
		public static final String PROPERTY_REG_ID = "registration_id";
		/**
		 * Key for the versionCode saved with the registration id, so a stored id is dropped after
		 * an app update.
		 */
		private static final String PROPERTY_APP_VERSION = "appVersion";
		private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
		 
		 /**
		  * Tag used on log messages.
		  */
		 static final String TAG = "GCM";

		 public static final String PREFS_NAME = "AssassinPreferences";
  	public Boolean connected = false;
  	/**
  	 * loginsucceeded and validversion together decide in setstatus whether the continue button
  	 * appears; validversion starts true and turns false only on a failed version check.
  	 */
  	public Boolean loginsucceeded=false;
  	public Boolean validversion = true;
  	public Integer backgroundVolume;
		 /**
		  * Status text written to textfragment2 by retryclick and setstatus.
		  */
		 String connstring = "";
		public enum TrackerName {
		    APP_TRACKER,
		    GLOBAL_TRACKER,
		    ECOMMERCE_TRACKER,
		}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Screen always on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The server name is also written to preferences because sendregtoserver reads it from
		// there, not from the field.
		servername = getResources().getString(R.string.servername);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("servername",getResources().getString(R.string.servername));
		editor.commit();
		context = getApplicationContext();
		// Empty playername means no stored account; checkconnection then sends the user to
		// settings. userid "0" means no account and skips push registration.
		playername = settings.getString("playername", "");
		userid = settings.getString("userid", "0");
		if (onlinestate()) {
			infotext = "Contacting Servers...";
			reloadinfo();

			infotext = infotext +"\nResolving...";
			reloadinfo();
			// get() below blocks the UI thread until the background DNS lookup returns the address
			// or "ERROR".
			resolvehost resolve = new resolvehost();
			AsyncTask<String,Void,String> resolvetmp = resolve.execute();
			if (resolvetmp != null) {
			  try {
				infotext = infotext +"\nResolved "+resolvetmp.get();
				
			} catch (InterruptedException e) {
				infotext = infotext +"\nUnable to resolve";
				e.printStackTrace();
			} catch (ExecutionException e) {
				infotext = infotext +"\nUnable to resolve";
				e.printStackTrace();
			}
			} else {
				infotext = infotext +"\nUnable to resolve";
			}
			 reloadinfo();

			infotext = infotext +"\nConnecting...";
			reloadinfo();
				
			infotext = infotext +"\nRegistering for Push messages...";
			reloadinfo();
			// GCM Start
			// Check device for Play Services APK. If check succeeds, proceed with GCM registration.
			if (!userid.equals("0")) {
				if (checkPlayServices()) {
					gcm = GoogleCloudMessaging.getInstance(this);
					regid = getRegistrationId(context);
					
					// Empty when no id is stored or the app version changed since it was stored;
					// only then is a new registration requested.
					if (regid.isEmpty()) {
						registerInBackground();
					}
					
					
				}
				}
			// GCM End
			 checkconnection task = new checkconnection();
				task.execute();
				reloadinfo();
		} else {
			infotext = infotext +"\nNo active connection!";
			// With no network, only button2 is made visible.
			Button retry =(Button) findViewById(R.id.button2);
			retry.setVisibility(View.VISIBLE);
			reloadinfo();
        	
        	
        	
		}
		
		
	}

	@Override
	public void onBackPressed() {
	    finish();
	}
	
	  /**
	   * Tests reachability by opening a TCP socket to port 80, measures latency with ping, and on
	   * the UI thread goes on to login and version checks.
	   */
	  public class checkconnection extends AsyncTask<String, Void, Boolean> {
  	    @Override
  	    protected Boolean  doInBackground(String... text) {
  	      try {

  	       int port = 80;
  	       // If the lookup or the socket throws, the empty catch below swallows it and connected
  	       // keeps its earlier value.
  	       InetAddress serverAddr = InetAddress.getByName(servername);
  	   	    // This local array shadows the DNSDATA field, so the ping target comes from this
  	   	    // lookup.
  	   	    String[] DNSDATA = serverAddr.toString().split("/");
  	       Socket sock = new Socket(serverAddr, port);
 
  	      connected = true;
  	      if (connected) {
  	    	  online = true;
  	    	  String host = DNSDATA[1];
  	    	  String str ="  ";
   
   			    Runtime r = Runtime.getRuntime(); 
   			    // Runs the system ping with four echo requests against the numeric address,
   			    // reading its standard output.
   			    Process p = r.exec(new String[]{"ping", "-c 4", DNSDATA[1]}); 
   			      
   			    BufferedReader in = new BufferedReader(
   			    new InputStreamReader(p.getInputStream()));
   			  
   			    str ="  ";
   			    String inputLine; 
   			  
   			    // Keep only the last line of the ping output (the round-trip summary)
   			    while ((inputLine = in.readLine()) != null) str = inputLine;
   			  
   			    // For a summary like "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" the split
   			    // gives seven parts and index 4 is "12.3", the average round trip. With fewer than
   			    // five parts, indexing below throws and the outer catch ends the method.
   			    pingtime = str.split("/");
   			    
   			    String tocalculate;
   			    if (pingtime[4] != null) {					
   			    	tocalculate = pingtime[4];
			    } else {
			   		tocalculate = "0";
			    }
			    Float result = (float) 0;

			    try {
			    	result = Float.parseFloat(tocalculate);
			    }catch (NumberFormatException e) {

			    } 

				in.close();
  	      }
  	      sock.close();
  	      } catch (Exception e) {
  	      }
		// Returns the field, so a run after an earlier success still reports true even when this
		// attempt failed.
		return connected;
  	    }
  	    @Override
  	    protected void onPostExecute(Boolean connected) {
  	    	 reloadinfo();
  	    	infotext = infotext + "\nLooking for userdetails";
  	    	 reloadinfo();
  	    	// No stored player name: the user is sent to settings and the splash closes.
  	    	if (playername.equals("")) {
  	    		infotext = infotext + "\nNo userdetails found";
  	    		 reloadinfo();
  	    		gotosettings();
  	        	onDestroy();
        		finish();
  	    	} else {
  	    		infotext = infotext + "\nLoaded Agent "+playername;
  	    		 reloadinfo();
  	    		if (online) {
					checklogin task = new checklogin();
					// get() waits on the UI thread for the login request to finish.
					AsyncTask<String,Void,String> logintmp = task.execute("");
	            	String login = "NOK";	            	
	  	    		try {
						login = logintmp.get();
	            	} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						login = "NOK";
						e.printStackTrace();
					}
	            
	  	    		// Only the exact reply "NOK" counts as failure; any other body, including an
	  	    		// empty one, is taken as a successful login.
	  	    		if (login.equals("NOK")) {
	  	    			infotext = infotext + "\nLogin to system failed";
	  	    			loginsucceeded = false;
	  	    			reloadinfo();
  	    		
	  	    		} else {
	  	    			infotext = infotext + "\nLogin succeeded";
	  	    			infotext = infotext + "\nChecking version...";
	  	    			infotext = infotext + "\nCurrent version: " + getString(R.string.version);
	  	    			checkversion task1 = new checkversion();
	  	    			AsyncTask<String,Void,String> versiontmp = task1.execute("");
	  	    			String minversion = "0 0";String phase = "";
	  	    			// Version strings are "number phase"; for "1.2.3 beta" the split gives
	  	    			// ["1.2.3", "beta"] and removing dots gives 123.
	  	    			String[] currentsplit=getString(R.string.version).split(" ");
	  	    			String currentreplaced = currentsplit[0].replace(".", "");
	  	    			// reqint starts at 1, so if neither number parses, 1 > 0 marks the version
	  	    			// invalid.
	  	    			int currentint=0; int reqint=1;
	  	    			try {
	  	    				currentint = Integer.parseInt(currentreplaced);
	  	    			}catch (NumberFormatException e) {

	  	    			} 
	  	    			try {
	  		    		minversion = versiontmp.get();
	  		    		// A reply without a space throws here before phase is set; phase stays ""
	  		    		// and the phase comparison below then marks the version invalid.
	  		    		String[] reqsplit = minversion.split(" ");
	  	    			phase=reqsplit[1];
	  		    		String reqreplaced = reqsplit[0].replace(".", "");
	  	    			
	  	    			try {
		  	    				reqint= Integer.parseInt(reqreplaced);
		  	    			}catch (NumberFormatException e) {
	
		  	    			} 
	  	    			
					    }catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (ArrayIndexOutOfBoundsException e) {
					}
	  	    			infotext = infotext + "\nRequired min. version: " + minversion;
	  	    			// Example: current "1.2.3 beta" gives 123; a required "1.2.0 beta" gives
	  	    			// 120 and passes, while "1.3.0 beta" gives 130 and fails, as does any
	  	    			// phase other than "beta".
	  	    			if (reqint>currentint || !phase.equals(currentsplit[1])) {
	  	    			infotext = infotext + "\nINVALID VERSION!";
	  	    			validversion = false;
	  	    			 reloadinfo();
	  	    			} else {
	  	    				infotext = infotext + "\nVERSION OK";
		  	    			validversion = true;
		  	    			loginsucceeded = true;
		  	    			 reloadinfo();
	  	    			}
	  	    		}
  	    		}
  	    	}
  	    	// Runs on every path except the one that has already sent the user to settings.
  	    	setstatus();
  	    }
  	  }

	 /**
	  * Posts the stored player name and the MD5 hex of the stored password to the login endpoint,
	  * with a Basic authorization header built from two string resources.
	  */
	 private class checklogin extends AsyncTask<String, Void, String> {

		    @Override
			protected String doInBackground(String... urls) {
		        String s = urls[0];
		        
		        String contentstr = "";
				SharedPreferences settings = getSharedPreferences(
						PREFS_NAME, 0);
		        // Missing preferences fall back to "none", which is then sent as-is.
		        String playername = settings.getString("playername", "none");
		        String password = settings.getString("password", "none");
		        String security_token = getString(R.string.auth_token); 
		        String security_key = getString(R.string.auth_pass); 
		        String security = security_token + ":" + security_key;

		        // Create a new HttpClient and Post Header
				HttpClient client = new DefaultHttpClient();
				
				HttpPost httppost = new HttpPost("https://" + servername + "/Assassin/API/check_login.php");
		        StringBuilder builder = new StringBuilder();
					try { 
						 
						// Add your data
					    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

					    nameValuePairs.add(new BasicNameValuePair("playername", playername));
					    // The password is sent as a 32-character lowercase hex MD5 digest, not as
					    // plain text.
					    nameValuePairs.add(new BasicNameValuePair("password", md5(password)));
					    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					    
					    // Basic authorization value: Base64 of "token:key" with NO_WRAP, so no
					    // line break ends up inside the header.
					    httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
					    // Execute HTTP Post Request
					    
					    BasicResponseHandler responseHandler = new BasicResponseHandler();
					    // BasicResponseHandler returns the body for a 2xx status and throws for
					    // other statuses, which the catch turns into "NOK".
					    contentstr = client.execute(httppost,responseHandler);
					    
					} catch (Exception e) {

						contentstr = "NOK";
					}
		        try {
		            // The same request is sent a second time; a 200 reply replaces contentstr with
		            // its body joined without line breaks, otherwise the first result is kept.
		            HttpResponse response = client.execute(httppost);
		            StatusLine statusLine = response.getStatusLine();
		            int statusCode = statusLine.getStatusCode();
		            if(statusCode == 200){
		                HttpEntity entity = response.getEntity();
		                InputStream content = entity.getContent();
		                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		                String line;
		                while((line = reader.readLine()) != null){
		                    builder.append(line);
		                }
		                contentstr = builder.toString();
		            } 
		            
		        } catch (ClientProtocolException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		        return contentstr;
		    }

		    @Override
		    protected void onPostExecute(String result) {
		       
		    }
		}
	
	/**
	 * Resolves servername in the background and returns the numeric address or "ERROR"; it also
	 * stores the parts in the DNSDATA field.
	 */
	public class resolvehost extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			
			try {
				InetAddress serverAddr = InetAddress.getByName(servername);
				DNSDATA = serverAddr.toString().split("/");
				
			}
			catch (Exception e) {
				// Makes sure index 1 exists before writing the error marker, whether the lookup
				// failed before or after DNSDATA was set.
				if (DNSDATA == null || DNSDATA.length < 2) {
					DNSDATA = new String[2];
				}
				DNSDATA[1] = "ERROR";
			}
			return DNSDATA[1];

		}

		
	}

	/**
	 * Continue button handler: shows a loading banner, starts MainActivity and finishes the splash
	 * so Back from the main screen does not return to it.
	 */
	public void buttonclick(View view) {
		  
		  infotext = infotext + "\n"+"- - - - - - - - - - - - - - - - - - - -";
		  infotext = infotext + "\n     LOADING SYSTEM";
		  infotext = infotext + "\n     PLEASE BE PATIENT .....";
		  
		  reloadinfo();
		  
		// Open main screen
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		
        finish();
	  }
	/**
	 * Retry handler: hides both buttons, shows the standby text and reruns checkconnection, which
	 * repeats login and version check but not resolvehost.
	 */
	public void retryclick(View view) {
		
		Button btndisable;
		final TextView textfragment2;
		textfragment2 =(TextView) findViewById(R.id.textfragment2);
		Button btnretry =(Button) findViewById(R.id.button1);
		Button btnretry2 =(Button) findViewById(R.id.button2);
		connstring = getString(R.string.splash_standby);
		btndisable =(Button) findViewById(R.id.button1);
		btndisable.setVisibility(View.INVISIBLE);
		btndisable =(Button) findViewById(R.id.button2);
		btndisable.setVisibility(View.INVISIBLE);
		textfragment2.setText(connstring);
		
			checkconnection task = new checkconnection();
			task.execute();
		
			
			
    }


	public void settingsclick(View view) {
		



            	gotosettings();
            	
            	
            	
    }
	/**
	 * Replaces the whole text box content with infotext and moves the cursor to the start, so each
	 * call redraws the full log.
	 */
	public void reloadinfo() {
		
		final EditText edit1;
			edit1 =(EditText) findViewById(R.id.editText1);
			  
			  edit1.setText(infotext);
			 
		
		edit1.getLineCount(); 
		edit1.setSelection(0);
		
	}
	
	
	 public void scrollDown() {
	}
	 
	/**
	 * Returns the MD5 digest of s as lowercase hex, or "" if the platform has no MD5; s is encoded
	 * with the default charset.
	 */
	public static final String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        MessageDigest digest = MessageDigest
	                .getInstance(MD5);
	        digest.update(s.getBytes());
	        byte[] messageDigest = digest.digest();

	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	            // Masking with 0xFF turns a negative byte into 0..255; padding keeps two digits,
	            // so byte 0x0A becomes "0a" and 16 bytes give 32 characters.
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	/**
	 * Sets the status text and button visibility from the result flags: button1 when online with
	 * login and version ok, button3 when online and login failed, button2 when offline; an invalid
	 * version leaves the buttons as they are.
	 */
	public void setstatus() {
		Button btndisable;
		final TextView textfragment2;
		textfragment2 =(TextView) findViewById(R.id.textfragment2);
		Button btnretry =(Button) findViewById(R.id.button1);
		Button btnretry2 =(Button) findViewById(R.id.button2);
		Button btnretry3 =(Button) findViewById(R.id.button3);
		if (online) {
			
			// Guards the index read, since pingtime stays null when ping never ran and may be
			// shorter than five parts.
			if (pingtime != null && pingtime.length > 4) {
				if (pingtime[4] != null) {
					connstring = getString(R.string.splash_connected) + getString(R.string.splash_latency) + " " + pingtime[4] + " ms";
				} else {
					connstring = getString(R.string.splash_connected) + getString(R.string.splash_latency) + " " + " 0 ms";
				}
			} else {
				connstring = getString(R.string.splash_connected) + getString(R.string.splash_latency) + " " + " n/a ms";
			}
			if (loginsucceeded && validversion) {
				btndisable =(Button) findViewById(R.id.button1);
				btndisable.setVisibility(View.VISIBLE);
				btndisable =(Button) findViewById(R.id.button2);
				btndisable.setVisibility(View.INVISIBLE);
				btndisable =(Button) findViewById(R.id.button3);
				btndisable.setVisibility(View.INVISIBLE);
				infotext = infotext + "\n"+"connection established!";
			} else if (validversion){	
				btndisable =(Button) findViewById(R.id.button1);
				btndisable.setVisibility(View.INVISIBLE);
				btndisable =(Button) findViewById(R.id.button2);
				btndisable.setVisibility(View.INVISIBLE);
				btndisable =(Button) findViewById(R.id.button3);
				btndisable.setVisibility(View.VISIBLE);
				infotext = infotext + "\n"+"backend maybe offline...\ncheck settings!";
			}
		} else {
			btndisable =(Button) findViewById(R.id.button1);
			btndisable.setVisibility(View.INVISIBLE);
			btndisable =(Button) findViewById(R.id.button2);
			btndisable.setVisibility(View.VISIBLE);
			btndisable =(Button) findViewById(R.id.button3);
			btndisable.setVisibility(View.INVISIBLE);
			connstring = getString(R.string.splash_connectionerror);
			infotext = infotext + "\n"+"connection failed!";
			
		}
		textfragment2.setText(connstring);
		reloadinfo();
	}
	
	/**
	 * getActiveNetworkInfo returns null when no network is active; the resulting exception is
	 * caught and reported as offline.
	 */
	private boolean onlinestate() {
	    try {
	        ConnectivityManager cm = 
	                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
	            return true;
	        }
	    } catch (Exception e) {
	        return false;
	    }

	    return false;
	}
	private void gotosettings() {
		  
		  // Open settings
		  Intent intent = new Intent(this, SettingsActivity.class);
		  // The "returnto" extra tells the settings screen that it was opened from the splash.
		  intent.putExtra("returnto", "splash");
		   startActivity(intent);
		
       onDestroy();
		   finish();
	  
	}
	 /**
	  * Same request as checklogin but to the minimum-version endpoint; the reply is expected as
	  * "version phase".
	  */
	 private class checkversion extends AsyncTask<String, Void, String> {

		    @Override
			protected String doInBackground(String... urls) {
		        String s = urls[0];
		        
		        String contentstr = "";
				SharedPreferences settings = getSharedPreferences(
						PREFS_NAME, 0);
		        String playername = settings.getString("playername", "none");
		        String password = settings.getString("password", "none");
		        String security_token = getString(R.string.auth_token); 
		        String security_key = getString(R.string.auth_pass); 
		        String security = security_token + ":" + security_key;

		        // Create a new HttpClient and Post Header
				HttpClient client = new DefaultHttpClient();
				
				HttpPost httppost = new HttpPost("https://" + servername + "/Assassin/API/get_minreqversion.php");
		        StringBuilder builder = new StringBuilder();
					try { 
						 
						// Add your data
					    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

					    nameValuePairs.add(new BasicNameValuePair("playername", playername));
					    nameValuePairs.add(new BasicNameValuePair("password", md5(password)));
					    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					    
					    httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
					    // Execute HTTP Post Request
					    
					    BasicResponseHandler responseHandler = new BasicResponseHandler();
					    contentstr = client.execute(httppost,responseHandler);
					    
					} catch (Exception e) {

						// On error the result is "NOK" followed by the exception text, which will
						// not parse as a version number in onPostExecute.
						contentstr = "NOK"+e;
					}
		        try {
		            HttpResponse response = client.execute(httppost);
		            StatusLine statusLine = response.getStatusLine();
		            int statusCode = statusLine.getStatusCode();
		            if(statusCode == 200){
		                HttpEntity entity = response.getEntity();
		                InputStream content = entity.getContent();
		                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		                String line;
		                while((line = reader.readLine()) != null){
		                    builder.append(line);
		                }
		                contentstr = builder.toString();
		            } 
		            
		        } catch (ClientProtocolException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		        return contentstr;
		    }

		    @Override
		    protected void onPostExecute(String result) {
		       
		    }
		}
	/**
	 * Uploads the user id and the push registration id; it sends nothing and returns "NOK" when
	 * the stored server name is missing or regid is empty.
	 */
	private class sendregtoserver extends AsyncTask<String, Void, String> {

	    @Override
		protected String doInBackground(String... urls) {
	        String s = urls[0];
	        
	        String contentstr = "NOK";
			SharedPreferences settings = getSharedPreferences(
					PREFS_NAME, 0);
	        String userid = settings.getString("userid", "none");
	        // Server name comes from preferences, written in onCreate.
	        String servername = settings.getString("servername", "none");
	        String security_token = getString(R.string.auth_token); 
	        String security_key = getString(R.string.auth_pass); 
	        String security = security_token + ":" + security_key;

	        // Create a new HttpClient and Post Header
			HttpClient client = new DefaultHttpClient();
			
			HttpPost httppost = new HttpPost("https://" + servername + "/Assassin/API/setGCMreg.php");
	        if (!servername.equals("none") && !regid.equals("")) {
				try { 
					 
					// Add your data
				    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

				    nameValuePairs.add(new BasicNameValuePair("userid", userid));
				    nameValuePairs.add(new BasicNameValuePair("registrar", regid));
				    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				    
				    httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
				    // Execute HTTP Post Request
				    
				    BasicResponseHandler responseHandler = new BasicResponseHandler();
				    contentstr = client.execute(httppost,responseHandler);
				    
				} catch (Exception e) {

					contentstr = "NOK"+e;
				}
	        }
			return contentstr;
	        
	    }

	    @Override
	    protected void onPostExecute(String result) {
	       
	    }
	}

	  
	  
	  
	  
	  
	/**
	 * Returns true only when Play Services are available; a recoverable problem shows the system
	 * dialog with request code 9000, any other closes the activity.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Log.i(TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	
	/**
	 * Reads this package's versionCode; failing to find its own package is turned into an
	 * unchecked exception.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * Push data lives in its own private preferences file, named after the GCMService class.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
	    return getSharedPreferences(GCMService.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}
	
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
	/**
	 * Registers with GCM off the UI thread, uploads the new id with sendregtoserver and stores it
	 * with the current versionCode.
	 */
	private void registerInBackground() {
	    AsyncTask regbg = new AsyncTask() {
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(context);
	                }
	                // register blocks on the network; the id goes into the regid field, which
	                // sendregtoserver reads.
	                regid = gcm.register(SENDER_ID);
	                msg = "Device registered, registration ID=" + regid;

	                // Send the registration ID to the server.
	                sendregtoserver task = new sendregtoserver();
	    			task.execute("");

	                // Persist the regID - no need to register again.
	                storeRegistrationId(context, regid);
	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }

	        protected void onPostExecute(String msg) {
	            mDisplay.append(msg + "\n");
	        }

			@Override
			protected Object doInBackground(Object... params) {
				doInBackground(new Void[]{null, null});
				return null;
			}
	    };
	    regbg.execute(null, null, null);
	}

}
