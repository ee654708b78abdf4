/*
 * Settings screen for the login name, the password and the background music. Values are stored in
 * "AssassinPreferences". onCreate empties the stored push registration id, loads the saved values
 * into the fields, and shows the signup button when no name is saved or when the screen was opened
 * from the splash screen. leaveclick writes the fields back and starts SplashActivity or
 * MainActivity depending on the "returnto" extra. closeclick leaves without saving, and the back
 * key does nothing.
 */
package com.dorsafen.assassin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

/**
 * Klasse welche die Einstellungen und damit die Grundeinstellungen für das ganze Spiel regelt.
 */
public class SettingsActivity extends Activity {

	/**
	 * Taken from the "returnto" intent extra and set to "0" when that extra is absent; "splash"
	 * makes leaveclick return to SplashActivity.
	 */
	public String returnto;
	public String name = "";
	public String playername = "";
	public boolean visibleonmap = false;
	public boolean playBackgroundMusic;
	public Integer backgroundVolume;
	
	
	
	
	public static final String PREFS_NAME = "AssassinPreferences";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

	// Führt uns zum Signup
	public void signupclick(View v){
		Intent run = new Intent(getApplicationContext(), SignupActivity.class);
		startActivity(run);	
		this.finish();
	}
	
	public void bgserviceclick(View v){

		Intent run = new Intent(getApplicationContext(), GCMService.class);
		startActivity(run);	
		this.finish();
	}

	/**
	 * Stores an empty registration id together with the current version code, so any later reader
	 * of PROPERTY_REG_ID finds it empty.
	 */
	private void delRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, "");
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
	
    /**
     * Reads the versionCode of this app's own package.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
	private SharedPreferences getGCMPreferences(Context context) {
	    // A preferences file separate from AssassinPreferences, named after the GCMService class.
	    return getSharedPreferences(GCMService.class.getSimpleName(), 0);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Runs on every creation of the screen, including after a configuration change.
		delRegistrationId(this);

        
    	Intent intent = getIntent();
    	String message = intent.getStringExtra("returnto");
    	returnto = message;
    	// The "0" default keeps the later equals calls from hitting null.
    	if(returnto == null){
    		returnto = "0";
    	}
 
    	EditText username = (EditText)findViewById(R.id.eUsername);
    	EditText password = (EditText)findViewById(R.id.ePassword);

    	username.requestFocus();
    	// gespeicherte Einstellungen laden
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	String usernamestring = settings.getString("playername", "");
    	String passwordstring = settings.getString("password", "");
    	playBackgroundMusic = settings.getBoolean("playBackgroundMusic", true);
    	// Defaults when nothing is saved yet: music on and volume 50.
    	backgroundVolume = settings.getInt("backgroundVolume", 50);


    	username.setText(usernamestring);
    	password.setText(passwordstring);

    	// Otherwise the signup button keeps the visibility set in the layout.
    	if(usernamestring.equals("") || returnto.equals("splash")){
    		Button signup = (Button)findViewById(R.id.signupbtn);
    		signup.setVisibility(View.VISIBLE);
    	}

  	    CheckBox backgroundCheckbox = (CheckBox) findViewById(R.id.backgroundCheck);
    	backgroundCheckbox.setChecked(playBackgroundMusic);
    	
    	SeekBar backgroundVolumeBar = (SeekBar) findViewById(R.id.backgroundVolumeBar);
    	// The bar covers 0 to 100, and the SeekBar clamps a stored volume outside that range.
    	backgroundVolumeBar.setMax(100);
    	backgroundVolumeBar.setProgress(backgroundVolume);
    }

    // Verlasse das Menü wieder und speicher alles in die PREFS
	public void leaveclick(View v){
    	Intent run;
		EditText username = (EditText)findViewById(R.id.eUsername);
		EditText password1 = (EditText)findViewById(R.id.ePassword);
		
		String password = password1.getText().toString();
    	String playername = username.getText().toString();
    	
	    CheckBox backgroundCheckbox = (CheckBox) findViewById(R.id.backgroundCheck);
    	SeekBar backgroundVolumeBar = (SeekBar) findViewById(R.id.backgroundVolumeBar);
    	
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("playername", playername);
    	editor.putString("password", password);
    	editor.putBoolean("playBackgroundMusic", backgroundCheckbox.isChecked());

    	editor.putInt("backgroundVolume",backgroundVolumeBar.getProgress());
   
    	// commit writes synchronously, so the saved values are in place before the next activity
    	// starts.
    	editor.commit();
    	
    	// "splash" maps to 1 and starts SplashActivity; "0" or any other value starts
    	// MainActivity.
    	if(returnto == null || returnto.equals("0")) {
       		 run = new Intent(getApplicationContext(), MainActivity.class);
       	} else {
			Integer returntoint = 0;
			if(returnto.equals("splash")){ returntoint = 1;}
			
			switch(returntoint) {
			case 1 :
	    		 run = new Intent(getApplicationContext(), SplashActivity.class);
			    break; 
			default:
				 run = new Intent(getApplicationContext(), MainActivity.class);
			    break; 
			}
       	}
    	startActivity(run);
    	finish();
    }

    // Verlasse das Menü wieder ohne etwas zu speichern
	public void closeclick(View v){
		this.finish();
	}


    /**
     * The empty override ignores the back key, so the screen closes only through the click
     * handlers that call finish.
     */
    @Override
    public void onBackPressed(){
    }

}
