/*
 * Runs the safehouse screen: it loads the player's house, vault and credits from the server, shows
 * the house state and opens the shops, vault, messages or exit. onCreate drives the loading, and
 * its blocking calls on getHouseDetails and getHouseInventory fill the fields that the screen, the
 * vault dialog and the background tasks read later. The inner AsyncTask classes post form data
 * with a Basic Authorization header, and SharedPreferences under PREFS_NAME carries userid,
 * houseid, credits and the auth values between them. A Handler loop polls for unread messages
 * every refreshmsginterval milliseconds, started in onCreate and stopped in onPause and onDestroy.
 */
package com.dorsafen.assassin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Safehouse managment
public class SafehouseActivity extends Activity {
	/**
	 * Name of the preference file that every read and write in this class uses, including those
	 * run inside the background tasks.
	 */
	public static final String PREFS_NAME = "AssassinPreferences";
    public String name = "";
    /**
     * Set from the intent extras or from the house details, and sent by removeSafehouseFromDB when
     * the house is given up.
     */
    public Double mylat;
    public Double mylon;
    public String houseid;
    public String credits;
    public String userid;
    public String playername = "";
    public boolean visibleonmap = false;
    /**
     * The three security fields are rebuilt as token + ":" + key by the background tasks.
     * getmessages does not load them itself, so it sends whatever an earlier task left here.
     */
    public String security_token = "";
    public String security_key = "";
    public String security = "";
    public Date creationdate;
    public String creationstr;
    public Date curdate;
    public Date lastpaid;
    public String curdatestr;
    public String lastpaidstr;
    /**
     * Matches the server's date strings. With a ParsePosition, parse returns null on a mismatch
     * instead of throwing.
     */
    public SimpleDateFormat simpledateformat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Both flags are set in getHouseDetails and read once in onCreate to enable the give-up button
     * and the shop buttons.
     */
    public Boolean canbedeleted = false;
    public Boolean ispaid = false;
    public String deletionstr;
    public Dialog vaultDialog;
    public View vaultLayout;
    /**
     * Raw response body of getmessages. After trimming, "0" means no unread messages.
     */
    public String unreadmsgs = "0";
    public Boolean hasmessage = false;
    /**
     * The flag, interval, runnable and handler together form the message polling loop; the
     * runnable re-posts itself on the same handler.
     */
    public Boolean refreshmsgrunning = false;
    public Integer refreshmsginterval = 5000;
    public Runnable refreshMsgRunnable;
    public Handler refreshmsg = new Handler();
    /**
     * Set by the vault seekbar listener: transfervalue is the absolute amount and direction is ""
     * for a withdrawal or "-" for a deposit.
     */
    public String transfervalue;
    public String amount;
    public String direction;
    /**
     * Filled from the inventory rows. vaultid "0" hides the vault button in onCreate.
     */
    String vaultid = "";
    String vaultvalue = "";
    /**
     * Parsed from credits and vaultvalue each time the vault dialog opens. A failed parse keeps
     * the previous value.
     */
    public float creditsvalue = 0;
    public float vaultfvalue = 0;
    private InterstitialAd interstitial;
    /**
     * Replaced in onCreate by the stored setting, which defaults to 3 days.
     */
    public Integer MIN_DAYS_TO_HOLD_HOUSE = 0;
    
    /**
     * Opens the house shop and finishes this screen.
     */
    public void InvShopClick(View v) {
      	Intent run = new Intent(getApplicationContext(), HouseShopActivity.class);
		startActivity(run);
		onPause();
		onDestroy();
		finish();
			
    }
    
    /**
     * Opens the leaderboard and finishes this screen.
     */
    public void trophyclick(View v) {
       	Intent run = new Intent(getApplicationContext(), LeaderboardActivity.class);
		startActivity(run);
		onPause();
		onDestroy();
		finish();
			
    }

    /**
     * Runs getmessages and waits for it with get(), so the polling loop blocks the UI thread until
     * the request returns. It then swaps the message icon and sets hasmessage.
     */
    public void msgcheck(){
		// check for unread messages
		getmessages dbpush = new getmessages();
		String[] urls1 = {""};
		AsyncTask<String, Void, String> setdbpushtmp = dbpush.execute(urls1);
		try {
			unreadmsgs = setdbpushtmp.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		int realId;
		ImageView msgindicator = (ImageView) findViewById(R.id.message);
		Resources res = getResources();
		// getIdentifier looks the drawables up by name at run time and returns 0 when no resource
		// has that name.
		int iconmsgEnabled = res.getIdentifier("ic_message_enabled", "drawable", getPackageName());
		int iconmsgDisabled = res.getIdentifier("ic_message_disabled", "drawable", getPackageName());
		// Trimmed because responses carry trailing whitespace, as in the "0 \n" that getmessages
		// uses as its fallback.
		if (!unreadmsgs.trim().equals("0")){ // we have new msgs
			realId = iconmsgEnabled;
			hasmessage = true;
		} else {
			realId = iconmsgDisabled;
			hasmessage = false;
		}
		msgindicator.setImageDrawable(getResources().getDrawable(realId)); 
	}
    
    /**
     * Loads the house row, parses its dates and derives canbedeleted, ispaid and deletionstr. It
     * must run before onCreate reads those fields.
     */
    private void getHouseDetails() {
        ParseSafehouseDetails task = new ParseSafehouseDetails(this);
        AsyncTask<String, Void, JSONArray> parseSafehousetask = task.execute();
         JSONArray ArraySafehouses;
		try {
			// get() blocks until ParseSafehouseDetails returns. On an interrupt or execution
			// failure every house field keeps its previous value.
			ArraySafehouses = parseSafehousetask.get();
 
        try {
        
        	if (ArraySafehouses != null) {
	        	// Each row overwrites the same fields, so with several rows the last one decides
	        	// what the screen shows.
	        	for (int i=0; i < ArraySafehouses.length(); i++) {
	          
	        		JSONObject jHouse = ArraySafehouses.getJSONObject(i);
	        		name = jHouse.getString("name");
	        		String lon = jHouse.getString("lon");
	        		String lat = jHouse.getString("lat");
	        		mylon = Double.valueOf(lon);
	                mylat =  Double.valueOf(lat);
	        		houseid = jHouse.getString("id");
	        		creationstr = jHouse.getString("creation");
	        		curdatestr = jHouse.getString("curdate");
	        		lastpaidstr = jHouse.getString("last_paid");
		            ParsePosition pos = new ParsePosition(0);
		            creationdate = simpledateformat.parse(creationstr,pos); 
		            ParsePosition pos1 = new ParsePosition(0);
		            curdate = simpledateformat.parse(curdatestr,pos1);
		            ParsePosition pos2 = new ParsePosition(0);
		            // A missing last payment counts as paid at the server's current time, which
		            // makes ispaid true further down.
		            if(lastpaidstr.equals("NULL") || lastpaidstr.equals("null")) {
		            	lastpaid = curdate;
		            } else {
		            	lastpaid = simpledateformat.parse(lastpaidstr,pos2);
		            }
		           
		            
	                Calendar cal = Calendar.getInstance();
	                cal.setTime(creationdate);
	                // The house can be given up MIN_DAYS_TO_HOLD_HOUSE days after creation. For
	                // example, created on day 1 at 12:00 with 3 days gives day 4 at 12:00.
	                cal.add(Calendar.DATE, MIN_DAYS_TO_HOLD_HOUSE);
	                Date deletiondate = cal.getTime();
	                deletionstr = DateFormat.format("yyyy-MM-dd HH:mm:ss", deletiondate).toString();
	    	        // Deletion is allowed once the deletion date is at or before the server time.
	    	        // A deletion date still later than the server time keeps it locked.
	    	        if(deletiondate.after(curdate)){
	    	        	canbedeleted = false;
	    	        } else {
	    	        	canbedeleted = true;
	    	        }
	                
	                cal = Calendar.getInstance();
	                cal.setTime(curdate);
	                // Payment is due daily: paydate is the server time minus one day.
	                cal.add(Calendar.DATE, -1);
	                Date paydate = cal.getTime();
	    	        // Example: server time day 5 10:00 gives paydate day 4 10:00. A last payment
	    	        // on day 4 09:00 is earlier, so the house is unpaid; day 4 11:00 counts as
	    	        // paid.
	    	        if(paydate.after(lastpaid)){
	    	        	ispaid = false;
	    	              
	    	        } else {
	    	        	ispaid = true;
	    	        }
	                // Stores the house id so updateCurrentSafehouse, which reads it from
	                // preferences, sends this house.
	                SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
	            	SharedPreferences.Editor editor = settings.edit();
	            	editor.putString("houseid", houseid);
	            	editor.commit();

	        	}	        	
        } // != null
    		} catch (JSONException e) {
    			e.printStackTrace();
    			}
	} catch (InterruptedException e) {
		e.printStackTrace();
	} catch (ExecutionException e) {
		e.printStackTrace();
	}
} 
	
    /**
     * Loads the vault id and vault value for the house, blocking on ParseSafehouseInventory in the
     * same way as getHouseDetails.
     */
    private void getHouseInventory() {
        ParseSafehouseInventory task = new ParseSafehouseInventory(this);
        AsyncTask<String, Void, JSONArray> parseSafehousetask = task.execute();
         JSONArray ArrayInventory;
		try {
			ArrayInventory = parseSafehousetask.get();
        if (ArrayInventory != null) {
        
        	try {
	        	for (int i=0; i < ArrayInventory.length(); i++) {
	          
	        		JSONObject jHouse = ArrayInventory.getJSONObject(i);
	        		vaultid = jHouse.getString("vaultid");
	        		vaultvalue = jHouse.getString("vaultvalue");
	        		// An empty or single-space vault id is not stored in preferences, but the
	        		// field still holds it.
	        		if((!vaultid.equals("")) && (!vaultid.equals(" "))) {
	        			SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
	        			SharedPreferences.Editor editor = settings.edit();
		            	editor.putString("vaultid", vaultid);
		            	editor.commit();
	        		}

	        	}	        	
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        } // != null
	} catch (InterruptedException e) {
		e.printStackTrace();
	} catch (ExecutionException e) {
		e.printStackTrace();
	}
}

    /**
     * Close button inside the vault dialog. It requires that vaultclick has already created
     * vaultDialog.
     */
    public void closeclick(View v) {
  	    	   vaultDialog.dismiss();
  	    	   
  	       }

    /**
     * Starts the vault transfer, closes the dialog and shows a toast. The result comes back later
     * through transfermoney.onPostExecute.
     */
    public void transferclick(View v) {
    	transfermoney dbpush = new transfermoney();
 		String[] urls = {""};
 		// the task reads amount in the background, so set it first
 	   amount = direction+transfervalue;
 		
 		// Example: moving the slider to deposit 100 gives direction "-" and transfervalue "100",
 		// so amount is "-100".
 		dbpush.execute(urls);
 		
 	   vaultDialog.dismiss();
 	   Toast.makeText(getApplicationContext(), "transferring...", Toast.LENGTH_LONG).show();
 	     
   }

    /**
     * Handles the server reply to a transfer. Spaces are removed before the check, so " OK " also
     * counts as success, and any other reply is shown as is. Afterwards it reloads the vault and
     * credits so the next vault dialog starts from the new values.
     */
    public void confirmtransfer(String returnstr) {
	 String n = returnstr.replace(" ", "");
	 if (n.equals("OK")) {
		 Toast.makeText(getApplicationContext(), "done", Toast.LENGTH_SHORT).show();
	 } else {
		 Toast.makeText(getApplicationContext(), returnstr, Toast.LENGTH_SHORT).show();
	 }
	 getHouseInventory();
	 getUserdata();
   }

		    /**
		     * Builds a new vault dialog on each click. The seekbar spans the amount the vault may
		     * hold, and its start position is the current vault content.
		     */
		    public void vaultclick(View v) {
		    	vaultDialog = new Dialog(this);
		       	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		    	vaultLayout = inflater.inflate(R.layout.vaultdialog,(ViewGroup)findViewById(R.id.vaultdialog_root));
			  
		    	vaultDialog.setContentView(vaultLayout);
		    	vaultDialog.setTitle(getResources().getString(R.string.vault_title));
		    	vaultDialog.show();
		    	SeekBar vaultSeekbar = (SeekBar)vaultLayout.findViewById(R.id.vault_seekbar);
		    	try {
		    		  // credits comes from preferences or getUserdata; an unparsable value keeps
		    		  // the previous float.
		    		  creditsvalue = Float.valueOf(credits);
		    		} catch (NumberFormatException nfe) {}
		    	try {
		    		  vaultfvalue = Float.valueOf(vaultvalue);
		    		} catch (NumberFormatException nfe) {}

		        // Without spare credits the slider can only withdraw, down to 0.
		        float maxvalue = vaultfvalue;
		        
		        // 1200 credits always stay outside the vault. Example: 1500 credits and 300 in the
		        // vault give a maximum of 1500 + 300 - 1200 = 600.
		        if (creditsvalue>1200) {
		        	maxvalue = creditsvalue + vaultfvalue - 1200;
		        }
		        vaultSeekbar.setMax((int)maxvalue);
		        // Starting at the vault value means no change, so the button reads "+/- 0" and
		        // cannot be clicked.
		        vaultSeekbar.setProgress((int)vaultfvalue);
		        Button vaultButton = (Button)vaultLayout.findViewById(R.id.vault_button);
		    	vaultButton.setText("+/- 0");
		    	vaultButton.setClickable(false);
		    	
		    	SeekBar.OnSeekBarChangeListener vaultSeekbarListener = new SeekBar.OnSeekBarChangeListener() {
		    		  
		    	   public void onProgressChanged(SeekBar seek, int progress, boolean touch) {
		    		   // round down to steps of 100
		    		   progress = (progress / 100);
		    		   progress = progress * 100;
		    		   
		    		   Button vaultButton = (Button)vaultLayout.findViewById(R.id.vault_button);
		    		   String btntext = "abort";
		    		   // Example with 300 in the vault: a raw progress of 250 becomes 200, so the
		    		   // button offers to withdraw 100, sets transfervalue "100" and direction "".
		    		   if(progress < vaultfvalue) {
		    			   btntext = "withdraw " + String.valueOf(vaultfvalue - progress);
		    			   transfervalue = String.valueOf((int)(vaultfvalue - progress));
		    			   direction ="";
		    			   vaultButton.setClickable(true);
		    		   }
		    		   // Example with 300 in the vault: a raw progress of 470 becomes 400, a
		    		   // deposit of 100 with direction "-".
		    		   if(progress > vaultfvalue) {
		    			   btntext = "put " + String.valueOf(progress - vaultfvalue);
		    			   transfervalue = String.valueOf((int)(progress - vaultfvalue));
		    			   direction ="-";
		    			   vaultButton.setClickable(true);
		    		   }
		    		   // Back at the vault value the button is disabled again. transfervalue and
		    		   // direction keep their last values.
		    		   if(progress == vaultfvalue) {
		    			   btntext ="+/- 0";
		    			   vaultButton.setClickable(false);
		    		   }
		    		   
		    		   vaultButton.setText(btntext);
		    	   }
		    	   public void onStartTrackingTouch(SeekBar seek) {}
		    	   public void onStopTrackingTouch(SeekBar seek) {}
		    	};
		    	
		    	vaultSeekbar.setOnSeekBarChangeListener(vaultSeekbarListener);
		    	
		    }
		    
		    /**
		     * Reloads the player's credits, blocking on ParseUserdata_noset, and stores each
		     * returned value in preferences.
		     */
		    private void getUserdata() {
		        ParseUserdata_noset task = new ParseUserdata_noset(this);
		        AsyncTask<String, Void, JSONArray> parseUserdatatask = task.execute();
		         JSONArray ArrayUserdata;
				try {
					ArrayUserdata = parseUserdatatask.get();
		        if (ArrayUserdata != null) {
		        
		        	try {
			        	for (int i=0; i < ArrayUserdata.length(); i++) {
			          
			        		JSONObject jHouse = ArrayUserdata.getJSONObject(i);
			        		credits = jHouse.getString("credits");
	
			        			SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
			        			SharedPreferences.Editor editor = settings.edit();
			        			editor.putString("credits", credits);
				            	editor.commit();
			        		}
		    		} catch (JSONException e) {
		    			e.printStackTrace();
		    		}
		        } // != null
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		    }
		    

			/**
			 * Reports the screen start and stop to Google Analytics.
			 */
			@Override
			public void onStart() {
			    super.onStart();
			    GoogleAnalytics.getInstance(this).reportActivityStart(this);
			}

			@Override
			public void onStop() {
			    super.onStop();
			    GoogleAnalytics.getInstance(this).reportActivityStop(this);
			}
			/**
			 * Shows the interstitial only when loading has finished, so it requires that LoadAd
			 * has run; otherwise nothing appears.
			 */
			public void ShowAd(){
				if (interstitial.isLoaded()) {
	                interstitial.show();
	            } 
			}
		    /**
		     * Creates the interstitial with the ad unit id from resources and starts loading it in
		     * advance, so ShowAd can show it on exit.
		     */
		    public void LoadAd(){
		    	String MY_AD_UNIT_ID = getResources().getString(R.string.AdID);
		    	interstitial = new InterstitialAd(this);
		        interstitial.setAdUnitId(MY_AD_UNIT_ID);
		        // Create ad request
		        AdRequest adRequest = new AdRequest.Builder().build();

		        // Begin loading your interstitial
		       interstitial.loadAd(adRequest); 
		    }
    
    /**
     * Sets up the screen. With extras it loads the house and vault data, applies them to the
     * buttons and labels, registers this house on the server and starts message polling. Without
     * extras it only shows the stored house name.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safehouse);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((TrackerActivity) this.getApplication()).getTracker(
	            TrackerActivity.TrackerName.APP_TRACKER);
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
        credits = settings.getString("credits","0");
        // The minimum holding period must be read before getHouseDetails computes the deletion
        // date from it.
        MIN_DAYS_TO_HOLD_HOUSE = settings.getInt("MIN_DAYS_TO_HOLD_HOUSE", 3);
        LoadAd();
        // do not show us in db
		updatePositionInDB dbpush = new updatePositionInDB();
		String[] urls1 = {""};
		// Sends a hidden position (0, 0, invisible) for the player.
		dbpush.execute(urls1);
		Bundle extras = getIntent().getExtras(); 

		if(extras !=null)
		{
		     name = extras.getString("name");
		     // A name in the extras comes with coordinates, which are stored. Without it only a
		     // house id is passed on, and it is saved so the loaders can use it.
		     if (name != null) {
			     mylat = extras.getDouble("lat");
			     mylon = extras.getDouble("lon");
			     SharedPreferences.Editor editor = settings.edit();
			     editor.putString("mylon", Double.toString(mylon));
			     editor.putString("mylat", Double.toString(mylat));
			     editor.commit();
		     } else {
		    	 SharedPreferences.Editor editor = settings.edit();
		    	 editor.putString("houseid", extras.getString("houseid"));
		    	 editor.commit();
		     }
		    
		    // Details come first because they store the house id. Both calls block until their
		    // tasks return, so the fields below are filled.
		    getHouseDetails();
		    getHouseInventory();
		    // The vault button is shown only for a vault id other than "0".
		    if(!vaultid.equals("0")) {
			    if(!vaultid.equals("0")) {
			    	Button vaultbutton = (Button)findViewById(R.id.vaultbutton);
			    	vaultbutton.setVisibility(View.VISIBLE);
			    }
		    }
		    
	    	Button weapons = (Button) findViewById(R.id.btnWeapons);
	    	Button items = (Button) findViewById(R.id.btnItems);
		    // For an unpaid house the item button is disabled and relabelled, and the weapon
		    // button is hidden.
		    if(!ispaid) {
		    	items.setClickable(false);
				weapons.setVisibility(View.INVISIBLE);
				items.setText("House not paid");
		    }
		    TextView creationview = (TextView)findViewById(R.id.creationLabel);
		    TextView deletionview = (TextView)findViewById(R.id.deletionLabel);
 		    creationview.setText(getString(R.string.safehouse_creation) + "\n" + creationstr);
 		    deletionview.setText(getString(R.string.safehouse_deletion)+ "\n" + deletionstr);
 		    
 		    Button deletebutton = (Button)findViewById(R.id.btnGiveup);
 		    // The give-up button is clickable only after the holding period, as computed in
 		    // getHouseDetails.
 		    if(canbedeleted) {
 		    	deletebutton.setClickable(true);
 		    } else {
 		    	deletebutton.setClickable(false);
 		    }
 		    updateCurrentSafehouse dbsetcurrenthouse = new updateCurrentSafehouse();
			// push us into the safehouse table in the db
			String[] urls = {""};
			// Reads houseid from preferences in the background, so it sends the id that
			// getHouseDetails or the extras just stored.
			dbsetcurrenthouse.execute(urls);
			  // The flag keeps the loop from being set up twice. The runnable checks messages,
			  // then re-posts itself every refreshmsginterval milliseconds.
			  if (!refreshmsgrunning) {
					  refreshMsgRunnable = new Runnable() {
		                    @Override
		                    public void run() {
		                       msgcheck();
		                       refreshmsg.postDelayed(refreshMsgRunnable, refreshmsginterval);
		                    }
		           	    };
		                refreshmsg.postDelayed(refreshMsgRunnable, refreshmsginterval);
		                refreshmsgrunning = true;
	            }
		} else {
		// Without extras no house data is loaded and the polling runnable is not created. The name
		// falls back to "ERROR" when none is stored.
		name = settings.getString("inHouse", "ERROR");
		}
		   	TextView nameview = (TextView)findViewById(R.id.nameview);
		   	nameview.setText(name);
		// The user id loaded here is what getmessages sends when the polling loop runs.
		userid = settings.getString("userid","");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the safehouse menu, which holds the close entry.
		getMenuInflater().inflate(R.menu.safehouse, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The close entry opens the confirmation dialog of closeclick() rather than closing at
		// once.
		switch (item.getItemId()) {
	    case R.id.safehouse_close:
	      closeclick();
	      break;
		}
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Opens the message list and finishes this screen.
	 */
	public void messageclick(View v) {
		Intent run = new Intent(getApplicationContext(), MessagesActivity.class);
		startActivity(run);
		onPause();
		onDestroy();
		finish();
	}
	
	/**
	 * Asks for confirmation before leaving. The dialog cannot be cancelled with the back key, so
	 * one of its two buttons must be pressed.
	 */
	public void closeclick(){
        AlertDialog closewarnd = new AlertDialog.Builder(this).create();
      	closewarnd.setCancelable(false);
      	closewarnd.setTitle(getString(R.string.closeapp_title));
      	closewarnd.setMessage(getString(R.string.safehouse_closeapp_message));
      	// setButton2 fills the negative button slot and setButton3 the neutral one.
      	closewarnd.setButton2(getString(R.string.closeapp_OK), new DialogInterface.OnClickListener() {
      	      public void onClick(DialogInterface dialog, int which) {
      	    	// The interstitial is shown before the activity finishes; if it is not loaded yet,
      	    	// the activity simply finishes.
      	    	ShowAd();
      	    	finish();
      	    	
      	      }
      	    });
      	  closewarnd.setButton3(getString(R.string.closeapp_CANCEL), new DialogInterface.OnClickListener() {
      	    public void onClick(DialogInterface dialog, int which) {
      	            dialog.dismiss();
       
      	            return;
      	    } });
      	  closewarnd.show();
      		closewarnd.getButton(AlertDialog.BUTTON_NEUTRAL);

	}
	
	/**
	 * Leaves the house without deleting it: it marks the player visible, clears inHouse and stores
	 * houseid "0".
	 */
	public void leaveclick(View v){

       	visibleonmap = true;
       	// update db & settings
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("visibleonmap",true);
    	editor.putString("inHouse", "");
    	editor.putString("houseid", "0");
    	// The commit must come before the task starts, because updateCurrentSafehouse reads
    	// houseid from preferences and must send "0".
    	editor.commit();
        updateCurrentSafehouse dbsetcurrenthouse = new updateCurrentSafehouse();
		// push us into the safehouse table in the db
		String[] urls = {""};
		dbsetcurrenthouse.execute(urls);
       	// go back to main view without closing the app
       	Intent run = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(run);
		onDestroy();
		finish();
			
	}
//btnGiveup   
	public void giveupclick(View v){
		AlertDialog.Builder delalertalert = new AlertDialog.Builder(this);
		delalertalert.setTitle(name);
		delalertalert.setIcon(R.drawable.ic_green_house);
		delalertalert.setCancelable(false);
		delalertalert.setMessage(getString(R.string.safehouse_giveup));

		delalertalert.setPositiveButton(getString(R.string.house_OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						
	       		       	visibleonmap = true;
	    		       	// update db & settings
	    				SharedPreferences settings = SafehouseActivity.this.getSharedPreferences(PREFS_NAME, 0);
	    		    	SharedPreferences.Editor editor = settings.edit();
	    		    	editor.putBoolean("visibleonmap",true);
	    		    	editor.putString("inHouse", "");
	    		    	editor.putString("houseid", "0");
	    		    	editor.commit();
	    		    	// The delete request sends mylat and mylon, so they must have been set by
	    		    	// the extras or by getHouseDetails.
	    		    	removeSafehouseFromDB delhouse = new removeSafehouseFromDB();
	    				String[] url = {""};
	    				delhouse.execute(url);
	    		       	// go back to main view without closing the app
	    		       	Intent run = new Intent(getApplicationContext(), MainActivity.class);
	    				startActivity(run);
	    				finish();
						
					}
				});
		delalertalert.setNegativeButton(getString(R.string.house_CANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
					}
				});
				delalertalert.show();
		
	}
	/**
	 * The back key opens the options menu, so leaving goes through the close confirmation.
	 */
	@Override
	public void onBackPressed() {
	openOptionsMenu();
     
	}
	
	/**
	 * Opens the shop in weapons mode and finishes this screen. The item shop below differs only in
	 * the shoptype extra.
	 */
	public void weaponShopClick(View v) {
		Intent run = new Intent(getApplicationContext(), ShopActivity.class);
		run.putExtra("shoptype","weapons");
		startActivity(run);
		finish();
	}
	
	public void itemShopClick(View v) {
		Intent run = new Intent(getApplicationContext(), ShopActivity.class);
		run.putExtra("shoptype","items");
		startActivity(run);
		finish();
	}
		
    /**
     * Removes the pending polling callback so the handler does not keep calling msgcheck after the
     * screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy(); // Always call the superclass
        if (refreshmsg != null) {
               refreshmsg.removeCallbacks(refreshMsgRunnable);
               refreshmsgrunning = false;
         }        
    }

	/**
	 * Stops polling while the screen is in the background and clears the flag.
	 */
	public void onPause() {
		super.onPause();  // Always call the superclass method first
		 if (refreshmsg != null) {
			 refreshmsg.removeCallbacks(refreshMsgRunnable);
		 
		        refreshmsgrunning = false;
		 }
       
       }
       
       /**
        * Re-posts the polling runnable each time the screen comes to the front.
        */
       public void onResume() {
	    super.onResume();  // Always call the superclass method first
	    if (refreshmsg != null) {

	    refreshmsg.postDelayed(refreshMsgRunnable, refreshmsginterval);
	    }
       }
       /**
        * Tells the server which house the player is in, using userid and houseid from preferences.
        * The response body is returned but not used, and onPostExecute does nothing.
        */
       private class updateCurrentSafehouse extends AsyncTask<String, Void, String> {
    		@Override
    		protected String doInBackground(String... urls) {
				SharedPreferences settings = SafehouseActivity.this.getSharedPreferences(PREFS_NAME, 0);
				playername = settings.getString("playername","");
				userid = settings.getString("userid","0");
				houseid = settings.getString("houseid","0");
				security_token = settings.getString("security_token","");
				security_key = settings.getString("security_key","none");
				// Encoded with Base64 without line breaks into the Basic Authorization header
				// below.
				security = security_token + ":" + security_key;
    			String contentstr = "0 \n";
    			// create client and post http
    		    try {

    				HttpClient httpclient = new DefaultHttpClient();
    		        HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/set_currentsafehouse.php");
    		        StringBuilder builder = new StringBuilder();

    	            // Add your data
    	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
    	            nameValuePairs.add(new BasicNameValuePair("userid", userid));
    	            nameValuePairs.add(new BasicNameValuePair("houseid", houseid));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					httppost.setHeader("Authorization",
							"Basic "
									+ Base64.encodeToString(security.getBytes(),
											Base64.NO_WRAP));
					@SuppressWarnings("deprecation")
					ResponseHandler<String> responseHandler = new BasicResponseHandler();


					// Any failure is swallowed, and the task then returns its default "0 \n".
					contentstr = httpclient.execute(httppost, responseHandler);

    		    } catch(Exception e) {
    		    }

    		    return contentstr;
    		}

				
    		@Override
    		protected void onPostExecute(String result) {
	
    		}
    	}
       
       /**
        * Posts a position of 0, 0 with visible "0" for the player, using the auth values from
        * preferences. The response is not used.
        */
       private class updatePositionInDB extends AsyncTask<String, Void, String> {
   		@Override
   		protected String doInBackground(String... urls) {
				SharedPreferences settings = SafehouseActivity.this.getSharedPreferences(PREFS_NAME, 0);
				playername = settings.getString("playername","");
				userid = settings.getString("userid","0");
				security_token = settings.getString("security_token","");
				security_key = settings.getString("security_key","none");
				security = security_token + ":" + security_key;
				String contentstr = "0 \n";
			// create client and post http
		    try {

				HttpClient httpclient = new DefaultHttpClient();
				// post a hidden position while we are in the safehouse
		        HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/set_currentposition.php");
		        StringBuilder builder = new StringBuilder();
              
	            // Add your data
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	            nameValuePairs.add(new BasicNameValuePair("hitman",userid));	            
	            nameValuePairs.add(new BasicNameValuePair("lat", "0"));
	            nameValuePairs.add(new BasicNameValuePair("lon", "0"));
	            nameValuePairs.add(new BasicNameValuePair("visible", "0"));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				httppost.setHeader("Authorization",
						"Basic "
								+ Base64.encodeToString(security.getBytes(),
										Base64.NO_WRAP));
				@SuppressWarnings("deprecation")
				ResponseHandler<String> responseHandler = new BasicResponseHandler();


				contentstr = httpclient.execute(httppost, responseHandler);

				
		    } catch(Exception e) {
		    }

				return contentstr;
   		}

    		@Override
    		protected void onPostExecute(String result) {
	
    		}
    	}
    
       /**
        * Asks the server for the unread message count for userid and returns the body, which
        * msgcheck collects with get().
        */
       private class getmessages extends AsyncTask<String, Void, String> {
   		@Override
   		protected String doInBackground(String... urls) {
   		String contentstr = "";
// create client and post http
	    try {

			HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/get_unreadmessages.php");
	        StringBuilder builder = new StringBuilder();
          
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("userid",userid));	            
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		// Relies on the security field that an earlier task built; this task does not load it.
		httppost.setHeader("Authorization",
				"Basic "
						+ Base64.encodeToString(security.getBytes(),
								Base64.NO_WRAP));
		@SuppressWarnings("deprecation")
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		contentstr = httpclient.execute(httppost, responseHandler);

	} catch (ConnectTimeoutException e) {
		// toasts must be shown on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "Connection timeout!", Toast.LENGTH_SHORT).show();
			}
		});
	} catch (SocketTimeoutException e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "Connection timeout!", Toast.LENGTH_SHORT).show();
			}
		});
	}catch(Exception e) {
        	// Any other failure reports no unread messages.
        	contentstr = "0 \n";
	}
		return contentstr;
   		}
    		@Override
    		protected void onPostExecute(String result) {
    		}
    	}
       /**
        * Asks the server to delete the house, sending userid and the house coordinates. The result
        * is read on HTTP 200 but onPostExecute ignores it.
        */
       private class removeSafehouseFromDB extends AsyncTask<String, Void, String> {
   		@Override
   		protected String doInBackground(String... urls) {
				SharedPreferences settings = SafehouseActivity.this.getSharedPreferences(PREFS_NAME, 0);
				security_token = settings.getString("security_token","");
				security_key = settings.getString("security_key","none");
				security = security_token + ":" + security_key;
   			HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/del_safehouse.php");
           
            StringBuilder builder = new StringBuilder();
            String contentstr = "0 \n";
            try {
                // Add your data
                String latstr = Double.toString(mylat);
                String lonstr = Double.toString(mylon);
                
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("userid",userid));	            
                nameValuePairs.add(new BasicNameValuePair("lat", latstr));
                nameValuePairs.add(new BasicNameValuePair("lon", lonstr));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				httppost.setHeader("Authorization",
						"Basic "
								+ Base64.encodeToString(security.getBytes(),
										Base64.NO_WRAP));
				@SuppressWarnings("deprecation")
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				contentstr = httpclient.execute(httppost, responseHandler);

            } catch(Exception e) {
            	
            }
            try {
                HttpResponse response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Only a 200 status replaces contentstr with the body lines, joined without line
                // breaks.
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
            } catch(ClientProtocolException e) {
                e.printStackTrace();
            } catch(IOException e){
                e.printStackTrace();
            }
	return contentstr;
    		}
    		@Override
    		protected void onPostExecute(String result) {
    			   
    		}
    	}
       /**
        * Posts a vault transfer of amount, which is signed by direction, for userid and vaultid.
        * It authenticates with the token and password from string resources rather than from
        * preferences.
        */
       private class transfermoney extends AsyncTask<String, Void, String> {
  			/**
  			 * Kept in a field so onPostExecute can pass it on. It stays "ERROR" when the status is
  			 * not 200 or the request throws an I/O error.
  			 */
  			String contentstr = "ERROR";
  			@Override
     		protected String doInBackground(String... urls) {
  				// Reads the first argument; callers always pass one empty string.
  				String u=urls[0];
  				SharedPreferences settings = SafehouseActivity.this.getSharedPreferences(PREFS_NAME, 0);
				String userid = settings.getString("userid","0");
				String security_token = getString(R.string.auth_token);
				String security_key = getString(R.string.auth_pass);
				String security = security_token + ":" + security_key;
  	        HttpClient httpclient = new DefaultHttpClient();
  	        HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/vault_transfer.php");
  	        StringBuilder builder = new StringBuilder();
  	 
  		   try {

  				// Add your data
  	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
  	            nameValuePairs.add(new BasicNameValuePair("userid", userid));
  	            nameValuePairs.add(new BasicNameValuePair("vaultid", vaultid));
  	            nameValuePairs.add(new BasicNameValuePair("amount", amount));
	  			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
  				httppost.setHeader("Authorization",
  						"Basic "
  								+ Base64.encodeToString(security.getBytes(),
  										Base64.NO_WRAP));
  				@SuppressWarnings("deprecation")
	 			ResponseHandler<String> responseHandler = new BasicResponseHandler();

  		    } catch(Exception e) {
  		    	contentstr = "ERROR" + e;
  		    }

  		    try {
  		        HttpResponse response = httpclient.execute(httppost);
  		        StatusLine statusLine = response.getStatusLine();
  		        int statusCode = statusLine.getStatusCode();
  		        // On HTTP 200 the body lines are joined without separators, so an "OK" reply
  		        // reaches confirmtransfer as "OK".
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
  		    } catch(ClientProtocolException e) {
  		        e.printStackTrace();
  		    } catch(IOException e){
  		        e.printStackTrace();
  		    }
  	
     		    return contentstr;
     		}

     		@Override
     		protected void onPostExecute(String result) {
     			// Runs on the UI thread, so confirmtransfer can show toasts and run its blocking
     			// reloads.
     			confirmtransfer(contentstr);
     		}
     	}
 }
