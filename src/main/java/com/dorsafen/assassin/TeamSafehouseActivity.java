/*
 * Runs the screen a player sees inside a team safehouse. On creation it clears the player's map
 * position on the server and records the passed location or house id in preferences. It then
 * blocks on background fetches of house details and vault inventory, which decide whether the
 * house may be given up, whether it is paid, and whether the vault button shows. Inner AsyncTask
 * classes POST form fields with a Basic Authorization header; most of them copy credentials and
 * ids from preferences into activity fields that later tasks reuse. A Handler reruns msgcheck
 * every refreshmsginterval ms; pause and destroy remove it and resume posts it again. The vault
 * dialog turns a seek bar position into a signed amount for transfermoney, whose result reloads
 * vault and credits.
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

public class TeamSafehouseActivity extends Activity {

	/**
	 * Name of the preferences file that every preferences read and write in this activity opens,
	 * always with MODE_PRIVATE.
	 */
	public static final String PREFS_NAME = "AssassinPreferences";
	/**
	 * Read from preferences with default "0"; MYTEAMLEAD is compared with userid to decide who may
	 * give up the house, and MYTEAM is sent as teamid when the house is removed.
	 */
	public String MYTEAM,MYTEAMLEAD;

	public String name = "",playername="";
	public String credits;
	/**
	 * Unsigned whole number of credits chosen on the vault seek bar, e.g. "300"; set only by the
	 * seek bar listener.
	 */
	public String transfervalue;
	/**
	 * Sign prefix for the transfer: "" when withdrawing from the vault, "-" when putting credits
	 * in.
	 */
	public String direction;
	/**
	 * Built as direction+transfervalue in transferclick, e.g. "-300" for a deposit of 300, and
	 * posted by transfermoney.
	 */
	public String amount;
	public boolean visibleonmap = false;
	/**
	 * Created in vaultclick; closeclick(View) and transferclick dismiss it, so both rely on
	 * vaultclick having run first.
	 */
	public Dialog vaultDialog;
	public View vaultLayout;

	public String 	userid; 
	/**
	 * Filled from intent extras or from the house details, and sent as lat and lon when the house
	 * is removed.
	 */
	public Double mylat, mylon;
	public String houseid;

	// credentials required for basic http authentication
	public String security_token ="";
	public String security_key ="";
	/**
	 * Holds token:key, which the tasks Base64-encode into the Authorization header; getmessages
	 * uses whatever value an earlier task left here.
	 */
	public String security ="";

	public String creationstr;
	public String deletionstr;
	public String curdatestr;
	public String lastpaidstr;

	public Date 	creationdate;
	public Date 	curdate;
	public Date 	lastpaid;

	/**
	 * Parses the server's creation, curdate and last_paid strings, and matches the pattern used to
	 * format deletionstr.
	 */
	public SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // create a simpledateformat object with the desired date format

	public Boolean canbedeleted = false; // determines if current team has existed for more than MINDAYS -> then the team safehouse can be deleted
	/**
	 * True when last_paid lies no more than one day before the server's current date; see
	 * getHouseDetails.
	 */
	public Boolean ispaid 		= false; //a team has to pay for his safehouse esch day
	/**
	 * Unread count as returned by the server; msgcheck treats the trimmed value "0" as no
	 * messages.
	 */
	public String unreadmsgs = "0";
	public Boolean hasmessage = false;

	/**
	 * Guards onCreate so the refresh runnable is only created and posted when it is not already
	 * marked as running.
	 */
	public Boolean refreshmsgrunning=false;
	public Integer refreshmsginterval = 5000;
	public Handler refreshmsg = new Handler();
	public Runnable refreshMsgRunnable;

	/**
	 * Replaced in onCreate by the preferences value, with default 3.
	 */
	public Integer MIN_DAYS_TO_HOLD_HOUSE = 0;


	// opens the team house shop
	public void InvShopClick(View v){
		// Calling onPause and onDestroy before finish removes the pending message refresh
		// callbacks straight away.
		Intent run=new Intent(getApplicationContext(),TeamHouseShopActivity.class);
		startActivity(run);
		onPause();
		onDestroy();
		finish();
	}

	// called by leaderboard-button
	public void trophyclick(View v){
		Intent run = new Intent(getApplicationContext(),LeaderboardActivity.class);
		startActivity(run);
		onPause();
		onDestroy();
		finish();	
	}

	/**
	 * Runs getmessages and waits on get(), so the calling thread blocks until the request ends; if
	 * waiting fails, unreadmsgs keeps its previous value. Example: a reply of "0 \n" trims to "0"
	 * and shows the disabled icon, while "2" shows the enabled one.
	 */
	public void msgcheck(){
		getmessages dbpush = new getmessages(); // reads the unread messages amount from the db
		String[] setdbpushtmp = {""};
		AsyncTask<String, Void, String> setdbpushtmp2 = dbpush.execute(setdbpushtmp);
		try {
			unreadmsgs = setdbpushtmp2.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		ImageView msgindicator = (ImageView)findViewById(R.id.message);

		Resources res = getResources();
		// Drawables are looked up by resource name at run time; realId is replaced by the disabled
		// id when there are no messages.
		int realId = res.getIdentifier("ic_message_enabled","drawable",getPackageName());
		int realId2 = res.getIdentifier("ic_message_disabled","drawable",getPackageName());

		if (!unreadmsgs.trim().equals("0"))
		{
			hasmessage = true;
		}
		else
		{
			hasmessage = false;
			realId=realId2;
		}
		msgindicator.setImageDrawable(getResources().getDrawable(realId)); 			

	}

	// get user's team house details from webserver
	private void getHouseDetails(){
		// the GET from Async
		AsyncTask<String, Void, JSONArray> MapData = new ParseTeamSafehouseDetails(this).execute();
		JSONArray ArraySafehouses;
		try {
			// get json array from the Async
			ArraySafehouses = MapData.get();
			try {
				if (ArraySafehouses != null) {
					for (int i = 0; i < ArraySafehouses.length(); i++) {
						JSONObject jHouse = ArraySafehouses.getJSONObject(i);
						name=jHouse.getString("name");
						String lon = jHouse.getString("lon");
						String lat = jHouse.getString("lat");
						mylon = Double.valueOf(lon);
						mylat = Double.valueOf(lat);
						houseid=jHouse.getString("id");
						creationstr 	= jHouse.getString("creation");
						curdatestr	= jHouse.getString("curdate");
						lastpaidstr	= jHouse.getString("last_paid");


						//only if a team safehouse exists
						// calculate the according date for safehouse-deletion: creationdate+integer_defined_min_days
						ParsePosition pos  = new ParsePosition(0);
						ParsePosition pos1  = new ParsePosition(0);
						ParsePosition pos2  = new ParsePosition(0);

						creationdate = simpledateformat.parse(creationstr , pos);
						curdate = simpledateformat.parse(curdatestr , pos1);
						// A missing last payment, sent as the text NULL or null, counts as paid on
						// the server's current date, so ispaid comes out true.
						if (lastpaidstr.equals("NULL") || lastpaidstr.equals("null"))
							{
								lastpaid = curdate;}
						else { lastpaid = simpledateformat.parse(lastpaidstr , pos2);}

						// check if the team's safehouse can be deleted: creationdate + min_house_days => minimum life time
						Calendar cal = Calendar.getInstance();
						cal.setTime(creationdate);
						// Example: with MIN_DAYS_TO_HOLD_HOUSE 3, a house created on day D gets
						// deletion date D+3 at the same time of day; at curdate D+2 the house
						// cannot be deleted, at D+3 or later it can.
						cal.add(Calendar.DAY_OF_MONTH, MIN_DAYS_TO_HOLD_HOUSE);
						Date deletiondate = cal.getTime();
						deletionstr = DateFormat.format("yyyy-MM-dd HH:mm:ss", deletiondate).toString();

						// the date for deletion is in the past -> house is allowed to be deleted
						if (deletiondate.after(curdate)){
							canbedeleted = false;
						} 
						else {
							//the house has existed over integer_defined_min_days 
							canbedeleted = true;
						}

						/* check if current team house is maintained properly -> has team paid right?
						 * for that we need to check if "last_paid"+oneday > curdate --> if not, previous tax wasn't paid properly
						 */

						Calendar cal1 = Calendar.getInstance();
						cal1.setTime(curdate);
						// Example: if curdate is 30 hours after lastpaid, paydate (curdate minus
						// one day) is still after lastpaid and ispaid is false; at 10 hours after,
						// paydate is before lastpaid and ispaid is true.
						cal1.add(Calendar.DAY_OF_MONTH, -1); 
						Date paydate = cal1.getTime();
						if (paydate.after(lastpaid)){
							// safehouse is not paid properly yet
							ispaid = false;
						} 

						else {
							//safehouse is paid properly
							ispaid = true;
						}

						// save current houseid 
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// Persists the id so that updateCurrentSafehouse, which reads houseid from
						// preferences, sends this house.
						editor.putString("houseid",houseid); 
						editor.commit();							
					}
				} 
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
	 * Filled by getHouseInventory; onCreate hides the vault button when vaultid is "0", and
	 * transfermoney posts vaultid.
	 */
	String vaultid="";
	String vaultvalue="";
	// retrieving the team house's vault data from webserver
	private void getHouseInventory(){
		// the GET from Async
		AsyncTask<String, Void, JSONArray> MapData = new ParseTeamSafehouseInventory(this).execute();
		JSONArray ArrayInventory;
		try {
			// get json array from the Async
			ArrayInventory = MapData.get();
			try {
				if (ArrayInventory != null) {
					for (int i = 0; i < ArrayInventory.length(); i++) {
						JSONObject jHouse = ArrayInventory.getJSONObject(i);
						vaultid=jHouse.getString("vaultid");
						vaultvalue=jHouse.getString("vaultvalue");
						if (vaultid.equals("")|| vaultid.equals(" ")){

						} else 	{
							//there is a safe vault
							SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("vaultid",vaultid); 
							editor.commit();
						}
					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}


	public void closeclick(View v){
		vaultDialog.dismiss();
	}

	public void transferclick(View v){
		// Example: a deposit of 300 gives "-"+"300" = "-300"; a withdrawal of 200 gives "200".
		amount = direction+transfervalue;
		transfermoney transfermoney = new transfermoney(); // transfers credits between user and vault
		String[] amountstring = {""};
		// Not waited on: the result reaches confirmtransfer from onPostExecute on the UI thread.
		transfermoney.execute(amountstring);

		vaultDialog.dismiss();

		Toast.makeText(getApplicationContext(), "transferring...", Toast.LENGTH_LONG).show();
	}

	// we got transfer result
	public void confirmtransfer(String returnstr){
		// Spaces are removed before comparing, so a reply such as "OK " counts as success; any
		// other text, including the task's "ERROR" default, is shown to the user.
		if (returnstr.replace(" ","").equals("OK")){
			Toast.makeText(getApplicationContext(), "done", Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(getApplicationContext(), returnstr, Toast.LENGTH_SHORT).show();
		}
		// reload safehouse's vault credit value
		getHouseInventory();
		// reload user's credits
		getUserdata();

	}
	/**
	 * Parsed from credits and vaultvalue in vaultclick; a parse failure keeps the previous value,
	 * 0 at first.
	 */
	public float creditsvalue = 0.0f, vaultfvalue = 0.0f;
	/**
	 * Builds and shows the vault dialog, then sets up a seek bar whose starting position is the
	 * current vault amount. Moving it right means putting credits in and moving it left means
	 * withdrawing; the listener stores the difference in transfervalue and direction for
	 * transferclick.
	 */
	public void vaultclick(View v){
		vaultDialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		vaultLayout = inflater.inflate(R.layout.vaultdialog, (ViewGroup) findViewById(R.id.vaultdialog_root));
		vaultDialog.setContentView(vaultLayout);
		vaultDialog.setTitle(this.getResources().getString(R.string.vault_title));
		vaultDialog.show();

		SeekBar vaultseekbar = (SeekBar) vaultLayout.findViewById(R.id.vault_seekbar); 

		try {
			creditsvalue = Float.valueOf(credits);
		}
		catch (NumberFormatException e) {
		}

		try {
			vaultfvalue = Float.valueOf(vaultvalue);
		}
		catch (NumberFormatException e) {
		}

		// max seekbar-value is the sum of credit+vaultcredit-1200 => 1200 credits must remain with the player after transaction...
		float maxvalue;
		// Example: with credits 2000 and vault 500 the maximum is 2000+500-1200 = 1300, so at most
		// 800 can be deposited; with credits 1000 the maximum equals the vault, so only withdrawal
		// is possible.
		if (creditsvalue>1200){
			maxvalue = creditsvalue+vaultfvalue-1200;
		}
		else 
		{ maxvalue = vaultfvalue;}
		vaultseekbar.setMax((int) maxvalue);
		// Starting at the vault amount means a zero difference, which matches the disabled "+/- 0"
		// button.
		vaultseekbar.setProgress((int) vaultfvalue);

		Button vaultbutton = (Button) vaultLayout.findViewById(R.id.vault_button); 
		vaultbutton.setText("+/- 0");
		vaultbutton.setClickable(false);

		SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
			{
				//modificate the stepWidth
				int stepWidth = 100;
				// Integer division rounds the position down to a multiple of 100, e.g. 537 becomes
				// 500.
				progresValue = progresValue / stepWidth;
				progresValue *= stepWidth;

				Button vaultbutton = (Button) vaultLayout.findViewById(R.id.vault_button);

				String btntext = "abort";
				// Compares the snapped int with the float vault amount. Example: vault 500 and
				// snapped position 300 give "withdraw 200.0", transfervalue "200" and direction
				// "".
				if (progresValue<vaultfvalue){
					btntext = "withdraw "+String.valueOf(vaultfvalue - progresValue);
					transfervalue = String.valueOf((int)(vaultfvalue - progresValue));
					direction = "";
					vaultbutton.setClickable(true);
				}

				// Example: vault 500 and snapped position 800 give "put 300.0", transfervalue
				// "300" and direction "-".
				if (progresValue>vaultfvalue){
					btntext = "put "+String.valueOf(progresValue - vaultfvalue);
					transfervalue = String.valueOf((int)(progresValue - vaultfvalue));
					direction = "-";
					vaultbutton.setClickable(true);
				}
				if (progresValue==vaultfvalue){
					btntext = "+/- 0";
					vaultbutton.setClickable(false);
				}

				vaultbutton.setText(btntext);
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		};

		vaultseekbar.setOnSeekBarChangeListener(seekBarChangeListener);	

	}

	private void getUserdata(){
		// the GET from Async
		AsyncTask<String, Void, JSONArray> MapData = new ParseUserdata_noset(this).execute();
		JSONArray ArrayUserdata;
		try {
			// get json array from the Async
			ArrayUserdata = MapData.get();
			try {
				if (ArrayUserdata != null) {
					for (int i = 0; i < ArrayUserdata.length(); i++) {
						JSONObject jHouse = ArrayUserdata.getJSONObject(i);
						credits=jHouse.getString("credits");
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("credits", credits); 
						editor.commit();

					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	public void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	public void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	private InterstitialAd interstitial;
	public void ShowAd()
	{
		// Shows the interstitial only once it has finished loading; LoadAd must already have
		// created it.
		if (interstitial.isLoaded()) 
		{   interstitial.show();}
	}

	public void LoadAd()
	{
		String MY_AD_UNIT_ID = this.getResources().getString(R.string.AdID);    
		// Create the interstitial.
		interstitial = new InterstitialAd (this);        
		interstitial.setAdUnitId(MY_AD_UNIT_ID);
		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder ().build();        
		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);    
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safehouse);
		// Keeps the screen on for as long as this window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Prevent the screen from sleeping

		//define trackername for google analytics
		((TrackerActivity) getApplication()).getTracker(TrackerActivity.TrackerName.APP_TRACKER);

		// read saved settings
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		credits 	= settings.getString("credits", "0");	
		// Read before the house details are fetched, because getHouseDetails uses it to compute
		// the deletion date.
		MIN_DAYS_TO_HOLD_HOUSE = settings.getInt("MIN_DAYS_TO_HOLD_HOUSE", 3);

		LoadAd();
		// reset own user location in db -> we are in safehouse now
		updatePositionInDB dbpush = new updatePositionInDB(); 
		String[] setdbpushtmp = {""};
		dbpush.execute(setdbpushtmp);

		Bundle extras = getIntent().getExtras(); 
		// get extra information from intent (location data of safehouse or houseid)
		if (extras != null) {
			name		= extras.getString("name"); 
			// A name in the extras comes with the house's location, which is stored as strings;
			// without a name only the houseid extra is stored.
			if (name != null) {
				//location of selected safehouse
				mylat		= extras.getDouble("lat"); 
				mylon		= extras.getDouble("lon");
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("mylon",Double.toString(mylon)); 
				editor.putString("mylat",Double.toString(mylat)); 
				editor.commit();
			}
			else {
				// no house name passed -> save the houseid from the intent
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("houseid",extras.getString("houseid")); 
				editor.commit();
			}
			// Both fetches must finish before the code below reads vaultid, creationstr,
			// deletionstr and canbedeleted.
			getHouseDetails(); // get current house details from webserver
			getHouseInventory(); // get current house's inventory (vault) from webserver 
			// A vault id of "0" means the house has no vault, so its button is hidden.
			if (vaultid.equals("0") ||  vaultid.equals("0")){
				Button vaultbutton = (Button)findViewById(R.id.vaultbutton); 
				vaultbutton.setVisibility(View.INVISIBLE);
			}else {
				Button vaultbutton = (Button)findViewById(R.id.vaultbutton); 
				vaultbutton.setVisibility(View.VISIBLE);
			}
			Button button;
			Button buttons;
			TextView creationview; // view of label to show info text (creation date of safehosue)
			TextView deletionview; // view of label to show info text (date when safehsoue can be deleted)

			// intialize buttons, labels and constants
			button = (Button)findViewById(R.id.btnWeapons);	
			buttons = (Button)findViewById(R.id.btnItems);	
			creationview = (TextView)findViewById(R.id.creationLabel);
			deletionview = (TextView)findViewById(R.id.deletionLabel);
			creationview.setText(getString(R.string.safehouse_creation)+"\n"+creationstr);
			deletionview.setText(getString(R.string.safehouse_deletion)+"\n"+deletionstr);		
			Button deletebutton = (Button)findViewById(R.id.btnGiveup);	

			MYTEAM 		= settings.getString("MYTEAM", "0");	
			MYTEAMLEAD 	= settings.getString("MYTEAMLEAD", "0");

			// only the team leader may give up the house once it can be deleted
			if (canbedeleted && (MYTEAMLEAD.equals(userid))){
				deletebutton.setClickable(true);
			} else {
				deletebutton.setVisibility(View.INVISIBLE);}

			// Sends the houseid most recently committed to preferences, either from the intent or
			// from getHouseDetails.
			updateCurrentSafehouse dbsetcurrenthouse = new updateCurrentSafehouse(); //saves current safehouse of the user
			String[] setdbpushtmp3 = {""};
			dbsetcurrenthouse.execute(setdbpushtmp3);

			// define message refresh runnable
			if (!refreshmsgrunning) 
			{
				// Runs msgcheck and then posts itself again, giving one check every
				// refreshmsginterval ms (5000 by default) until the callbacks are removed.
				refreshMsgRunnable = new Runnable(){
					public void run() {
						msgcheck(); 
						refreshmsg.postDelayed(refreshMsgRunnable,refreshmsginterval);
					}
				};
				//start refreshmsg runnable
				refreshmsg.postDelayed(refreshMsgRunnable, refreshmsginterval);
				refreshmsgrunning = true;
			}
		}else{
			// Without extras, nothing is fetched and no message refresh starts; only the stored
			// house name is shown, or "ERROR" if none is stored.
			name = settings.getString("inHouse", "ERROR");	

		}

		userid = settings.getString("userid", ""); //user id
		TextView nameview = (TextView)findViewById(R.id.nameview);		
		nameview.setText(name);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.safehouse, menu);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()){
		case R.id.safehouse_close:			
			// Shows the confirmation dialog instead of closing straight away.
			closeclick();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void messageclick(View v){
		Intent run=new Intent(getApplicationContext(),MessagesActivity.class);
		startActivity(run);
		onPause();
		onDestroy();
		finish();
	}


	// closeclick => warning message, then close the activity
	public void closeclick(){
		// Not cancelable, so the user must choose a button. setButton2 places OK in the negative
		// slot and setButton3 places cancel in the neutral slot.
		final AlertDialog closewarnd = new AlertDialog.Builder(this).create();
		closewarnd.setCancelable(false);
		closewarnd.setTitle(getString(R.string.closeapp_title));
		closewarnd.setMessage(getString(R.string.safehouse_closeapp_message));
		closewarnd.setButton2(getString(R.string.closeapp_OK), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// end this activity
				ShowAd();
				finish();
			}			
		});
		closewarnd.setButton3(getString(R.string.closeapp_CANCEL), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}			
		});
		closewarnd.show();
		@SuppressWarnings("unused")
		Button closebutton = closewarnd.getButton(AlertDialog.BUTTON_NEUTRAL);

	}


	// leave safehouse button pressed
	public void leaveclick(View v){
		visibleonmap=true;		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Committed before updateCurrentSafehouse runs, so that task reads houseid "0" from
		// preferences and the server records that the user is no longer in a house.
		editor.putBoolean("visibleonmap",true); 
		editor.putString("inHouse",""); 
		editor.putString("houseid","0"); 
		editor.commit();

		updateCurrentSafehouse dbsetcurrenthouse = new updateCurrentSafehouse(); //saves current safehouse of the user
		String[] setdbpushtmp3 = {""};
		dbsetcurrenthouse.execute(setdbpushtmp3);

		// get back to Map
		Intent run=new Intent(getApplicationContext(),MainActivity.class);
		startActivity(run);
		// Removes the message refresh callbacks before finishing.
		onDestroy();
		finish();
	}

	// called by give-up button click
	public void giveupclick(View v){
		//confirm click with alertdialog
		AlertDialog.Builder delalertalert = new AlertDialog.Builder(this);
		delalertalert.setTitle(name);
		delalertalert.setIcon(R.drawable.ic_green_house);
		delalertalert.setCancelable(false);
		delalertalert.setMessage(getString(R.string.safehouse_giveup));			
		// set positive button: delete safehouse	
		delalertalert.setPositiveButton(getString(R.string.house_OK),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {	
				visibleonmap=true;	

				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("visibleonmap",true); 
				editor.putString("inHouse",""); 
				editor.putString("houseid","0"); 
				editor.commit();
				// remove safehouse from db
				removeSafehouseFromDB delhouse = new removeSafehouseFromDB(); //removes house from db
				String[] setdelhousetmp = {""};
				delhouse.execute(setdelhousetmp);


				//Move back to map
				Intent run=new Intent(getApplicationContext(),MainActivity.class);
				startActivity(run);
				finish();
			}
		});

		// set negative button: no, cancel action
		delalertalert.setNegativeButton(getString(R.string.house_CANCEL),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				//Cancel the deletion
				dialog.dismiss();
			}	
		});
		delalertalert.show();
	}

	// if "Back" was pressed, open options menu
	public void onBackPressed() {
		// Back opens the options menu, where safehouse_close leads to the close confirmation,
		// instead of leaving the screen.
		openOptionsMenu();
	}

	// weapon shop button method
	public void weaponShopClick(View v){
		Intent run = new Intent(getApplicationContext(),ShopActivity.class);
		// The shoptype extra tells ShopActivity which stock to show; the weapon and item buttons
		// differ only in this value.
		run.putExtra("shoptype","weapons");
		startActivity(run);
		finish();
	}

	// item shop button method
	public void itemShopClick(View v){
		Intent run = new Intent(getApplicationContext(),ShopActivity.class);
		run.putExtra("shoptype","items");
		startActivity(run);
		finish();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (refreshmsg != null ){
			// Removing the callbacks stops the self-reposting runnable; the flag lets the refresh
			// be set up again.
			refreshmsg.removeCallbacks(refreshMsgRunnable);
			refreshmsgrunning = false;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (refreshmsg != null ){
			refreshmsg.removeCallbacks(refreshMsgRunnable);
			refreshmsgrunning = false;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (refreshmsg != null ){
			// Posts the runnable again after every resume, including the first one after onCreate.
			refreshmsg.postDelayed(refreshMsgRunnable, refreshmsginterval);
		}
	}
	// asynchronous reset of user's position in db (user is hidden while in safehouse)
	private class updatePositionInDB extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urls) {
			String filename = "set_currentposition.php";
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			playername 		= settings.getString("playername", "");	
			userid 			= settings.getString("userid", "0");

			security_token 	= settings.getString("security_token", "");	
			security_key 	= settings.getString("security_key","none");	// we authenticate with security tokens
			security 		=  security_token+":"+security_key;

			// Returned unchanged when any exception occurs; onPostExecute ignores the result.
			String contentstr="0 \n"; // standard return value "0" (which actually is an ERROR)
			try{
				// set url parameters
				HttpClient client = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://"+getResources().getString(R.string.servername)+"/Assassin/API/"+filename);
				StringBuilder builder = new StringBuilder();
				// positions to contact the database via Post
				String lat 	= "0"; 
				String lon 	= "0"; 
				String visible	= "0";
				try{			
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					nameValuePairs.add(new BasicNameValuePair("hitman", userid));
					nameValuePairs.add(new BasicNameValuePair("lat", lat));
					nameValuePairs.add(new BasicNameValuePair("lon", lon));
					nameValuePairs.add(new BasicNameValuePair("visible", visible));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					contentstr = client.execute(httppost, responseHandler);
				} catch(Exception t) {}

			} catch (Exception e){}
			return contentstr;
		}
		protected void onPostExecute(String result){}
	}

	// asynchronous update of current user's safehouse in db 
	private class updateCurrentSafehouse extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urls) {

			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			playername 		= settings.getString("playername", "");	
			userid 			= settings.getString("userid", "0");	
			MYTEAM 			= settings.getString("MYTEAM", "0");	
			MYTEAMLEAD 		= settings.getString("MYTEAMLEAD", "0");	
			houseid 		= settings.getString("houseid", "0");

			security_token 	= settings.getString("security_token", "");	
			security_key 	= settings.getString("security_key","none");	// we authenticate with security tokens
			security 		=  security_token+":"+security_key;

			String contentstr="0 \n"; // standard return value "0" (which actually is an ERROR)
			try{
				// set url parameters
				HttpClient client = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://"+getResources().getString(R.string.servername)+"/Assassin/API/set_current_team_safehouse.php");
				StringBuilder builder = new StringBuilder();
				try{			
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					nameValuePairs.add(new BasicNameValuePair("userid", userid));
					nameValuePairs.add(new BasicNameValuePair("houseid", houseid));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					contentstr = client.execute(httppost, responseHandler);
				} catch(Exception t) {}

			} catch (Exception e){}
			return contentstr;
		}

		protected void onPostExecute(String result){
		}

	}

	// asynchronous removal of the team safehouse from db
	private class removeSafehouseFromDB extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... urls) {

			// get credentials for authentication from preferences
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// Refreshes the shared credential fields from preferences before building the
			// Authorization header.
			security_token 	= settings.getString("security_token", "");	
			security_key 	= settings.getString("security_key","none");	// we authenticate with security tokens
			security 		=  security_token+":"+security_key;

			// set url
			HttpClient client = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://"+TeamSafehouseActivity.this.getResources().getString(R.string.servername)+"/Assassin/API/del_team_safehouse.php");
			StringBuilder builder = new StringBuilder();
			// convert latitude and longitude into string
			String contentstr="0 \n"; // standard return value "0" (which actually is an ERROR)
			try{
				// mylat and mylon must already be set, either from the intent extras or from
				// getHouseDetails.
				String lat = Double.toString(mylat);
				String lon = Double.toString(mylon);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("teamid",MYTEAM));
				nameValuePairs.add(new BasicNameValuePair("lat",lat));
				nameValuePairs.add(new BasicNameValuePair("lon",lon));
				nameValuePairs.add(new BasicNameValuePair("houseid",houseid));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				contentstr = client.execute(httppost, responseHandler);
			} catch (Exception e){}

			try{
				// Executes the same POST again; for status 200, contentstr becomes the response
				// lines joined without separators.
				HttpResponse response = client.execute(httppost);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if(statusCode == 200){
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while((line = reader.readLine()) != null){builder.append(line);}
					contentstr=builder.toString();
				} else {}
			} catch(ClientProtocolException e) {e.printStackTrace();} catch(IOException e) {e.printStackTrace();}
			return contentstr;
		}

		protected void onPostExecute(String result){
		}
	}

	// transfer money with webserver to current safehouse's vault
	private class transfermoney extends AsyncTask<String, Void, String>{
		String contentstr="ERROR";
		@Override
		protected String doInBackground(String... urls) {
			String filename 	= urls[0] ;

			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

			String userid 		= settings.getString("userid", "0");	
			MYTEAM 				= settings.getString("MYTEAM", "0");	
			MYTEAMLEAD 			= settings.getString("MYTEAMLEAD", "0");	

			// Unlike the other tasks, these credentials come from string resources rather than
			// preferences, and they live in local variables.
			String security_token 	= TeamSafehouseActivity.this.getString(R.string.auth_token);
			String security_key  	= TeamSafehouseActivity.this.getString(R.string.auth_pass);
			String security 		= security_token+":"+security_key;

			// set url
			HttpClient client = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://"+ TeamSafehouseActivity.this.getResources().getString(R.string.servername)+"/Assassin/API/vault_transfer_team.php");
			StringBuilder builder = new StringBuilder(); // StringBuilder to save the HTML. 

			try{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("userid", userid));
				nameValuePairs.add(new BasicNameValuePair("vaultid",vaultid));
				nameValuePairs.add(new BasicNameValuePair("amount", amount));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
			} catch (Exception e){
				// If building the form fails, contentstr records the exception, but the request
				// below is still executed.
				contentstr = "ERROR"+e;
			}

			// read content
			try{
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
					// The reply lines are joined without separators, so a reply of "OK" followed
					// by a newline arrives as "OK".
					contentstr=builder.toString();
				} 
			} catch(ClientProtocolException e){
				e.printStackTrace();
			} catch(IOException e){
				e.printStackTrace();
			} 
			return contentstr;
		}

		protected void onPostExecute(String result){
			// we got transfer result
			confirmtransfer(contentstr);
		}
	}

	/**
	 * Fetches the unread message count for userid and returns the raw reply body, which msgcheck
	 * receives through get().
	 */
	private class getmessages extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urls) {
			String contentstr="";
			// set url
			try {
				// set url parameters
				HttpClient client = new DefaultHttpClient();
				client.getParams();
				HttpPost httppost = new HttpPost("https://"+getResources().getString(R.string.servername)+"/Assassin/API/get_unreadmessages.php");
				StringBuilder builder = new StringBuilder();
				try{	
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					nameValuePairs.add(new BasicNameValuePair("userid", userid));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					contentstr = client.execute(httppost, responseHandler);
				}

				catch(ConnectTimeoutException e)
				{
					// toasts must be shown on the UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Connection timeout!", Toast.LENGTH_SHORT).show();
						}
					});
				}
				catch(SocketTimeoutException e)
				{
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Connection timeout!", Toast.LENGTH_SHORT).show();
						}
					});
				}
				catch (Exception e){
					// Any other failure returns "0 \n", which msgcheck reads as no unread
					// messages.
					contentstr = "0 \n";
				}
			}
			catch (Exception e){
				contentstr = "0 \n";
			}

			return contentstr;
		}

		@Override
		protected void onPostExecute(String result)
		{
		}
	}
}
