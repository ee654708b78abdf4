/*
 * Lets the player choose how push notifications alert them: onCreate loads the alert, vibrate,
 * flash and ring preferences into four checkboxes. leaveclick writes the boxes back to the same
 * file GCMReceiver reads, then returns to SettingsActivity. closeclick returns without saving.
 * While alert is unticked the other three boxes are disabled, matching GCMReceiver, which only
 * vibrates, rings or flashes when alert is true.
 */
package com.dorsafen.assassin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class GCMService extends Activity {
    public static final String PREFS_NAME = "AssassinPreferences";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gcmservice);

        // Make app always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        // Every switch counts as on when its key is missing, the same default GCMReceiver uses.
        Boolean isalert = settings.getBoolean("alert",true);
        Boolean isvibrate = settings.getBoolean("vibrate",true);
        Boolean isflash = settings.getBoolean("flash",true);
        Boolean isring = settings.getBoolean("ring",true);

        CheckBox calert = (CheckBox) findViewById(R.id.calert);
        CheckBox cring = (CheckBox) findViewById(R.id.cring);
        CheckBox cvibrate = (CheckBox) findViewById(R.id.cvibrate);
        CheckBox cflash = (CheckBox) findViewById(R.id.cflash);

        calert.setChecked(isalert);
        cring.setChecked(isring);
        cvibrate.setChecked(isvibrate);
        cflash.setChecked(isflash);
        // The initial enabled state is set here because calert.setChecked runs before the listener
        // is attached and so does not trigger it.
        if(!isalert) {
            cring.setEnabled(false);
            cvibrate.setEnabled(false);
            cflash.setEnabled(false);
        }
        calert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isclicked) {
                CheckBox cring = (CheckBox) findViewById(R.id.cring);
                CheckBox cvibrate = (CheckBox) findViewById(R.id.cvibrate);
                CheckBox cflash = (CheckBox) findViewById(R.id.cflash);
                // Disabling keeps each box's checked state, so leaveclick still saves ring,
                // vibrate and flash as they were shown.
                if (!isclicked) {
                    cring.setEnabled(false);
                    cvibrate.setEnabled(false);
                    cflash.setEnabled(false);
                } else {
                    cring.setEnabled(true);
                    cvibrate.setEnabled(true);
                    cflash.setEnabled(true);
                }
            }
        });
    }
    // Clicklisteners
    public void leaveclick(View v) {
        CheckBox calert = (CheckBox) findViewById(R.id.calert);
        CheckBox cring = (CheckBox) findViewById(R.id.cring);
        CheckBox cvibrate = (CheckBox) findViewById(R.id.cvibrate);
        CheckBox cflash = (CheckBox) findViewById(R.id.cflash);

        Boolean alert = calert.isChecked();
        Boolean ring = cring.isChecked();
        Boolean vibrate = cvibrate.isChecked();
        Boolean flash = cflash.isChecked();

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("alert", alert);
        editor.putBoolean("vibrate", vibrate);
        editor.putBoolean("flash", flash);
        editor.putBoolean("ring", ring);
        // commit writes synchronously, so the choices are stored before SettingsActivity starts.
        editor.commit();

        Intent run = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(run);
        finish();

    }
    /**
     * Leaves without writing, so any boxes changed on this screen are dropped.
     */
    public void closeclick(View v) {
        Intent run = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(run);
        finish();
    }
}
