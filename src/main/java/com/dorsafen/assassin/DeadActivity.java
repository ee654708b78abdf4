/*
 * Runs the screen a dead player sees: onCreate fetches the last killer's name from the server and
 * reads the stored death time and respawn hours. If the respawn time has passed, it starts
 * ParseRespawn and moves to MainActivity; otherwise it shows when respawn will happen. It then
 * fills up to four item slots from the server. Tapping a filled slot stores that item's health and
 * id in the shared preferences, runs ParseRevitalize and moves to MainActivity. While the screen
 * is in front, a Handler loop fetches the unread message count every five seconds and switches the
 * message icon. Every server call is waited on through get(), so later steps can read its result.
 */
package com.dorsafen.assassin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.apache.http.HttpStatus;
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
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeadActivity extends Activity {
    //Variables get set depending on your listed item
    public String name = "";
    public String playername = ""; //playername
    public String namestring; //username
    public String passstring; //password
    public String killer;
    public String userid;
    public Date lastkilldate;
    public Boolean respawn;
    public String respawnstr;
    public Integer backgroundVolume;
    public boolean playBackgroundMusic;
    public String health_refill;
    public String itemname;

    public boolean visibleonmap = false; //is visible

    //Your items
    public String item1name = "none";
    public String item2name = "none";
    public String item3name = "none";
    public String item4name = "none";
    /**
     * A refill of "0" marks a slot as unusable: the matching itemNclick ignores taps until
     * getRevitalizers stores a server value, and an item whose health_refill is "0" stays
     * unusable.
     */
    public String item1refill = "0";
    public String item2refill = "0";
    public String item3refill = "0";
    public String item4refill = "0";
    /**
     * Server row id of the item in each slot, handed to revitalize and stored under "healitem".
     */
    public String item1dbid = "0";
    public String item2dbid = "0";
    public String item3dbid = "0";
    public String item4dbid = "0";
    //Preferences storage
    public static final String PREFS_NAME = "AssassinPreferences";

    public String last_death = "";
    /**
     * Parses last_death in onCreate; the stored text must match this pattern or parsing yields
     * null.
     */
    public SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Respawn delay in whole hours, kept as text and loaded in onCreate; Integer.valueOf throws on
     * anything that is not a whole number.
     */
    public String RESPAWN_HRS = "0";

    //Add listener to object
    public void trophyclick(View v) {
        Intent run = new Intent(getApplicationContext(), LeaderboardActivity.class);
        startActivity(run);
        onPause();
        onDestroy();
        finish();
    }
    /**
     * Each itemNclick forwards its own slot's refill and id to revitalize, and only when that
     * refill is not "0".
     */
    public void item1click(View v) {
        if(!item1refill.equals("0")){
            revitalize(item1refill,item1dbid);
        }

    }
    public void item2click(View v) {
        if(!item2refill.equals("0")){
            revitalize(item2refill,item2dbid);
        }

    }
    public void item3click(View v) {
        if(!item3refill.equals("0")){
            revitalize(item3refill,item3dbid);
        }

    }
    public void item4click(View v) {
        if(!item4refill.equals("0")){
            revitalize(item4refill,item4dbid);
        }

    }
    public void revitalize(String heath, String dbid){
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sethealth", heath);
        editor.putString("healitem", dbid);
        // commit writes synchronously, so "sethealth" and "healitem" are stored before
        // ParseRevitalize starts.
        editor.commit();

        // The task is not waited on; MainActivity starts at once and this screen closes.
        new ParseRevitalize(DeadActivity.this).execute();
        Intent run = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(run);
        finish();
    }

    //Parses your items from the webserver
    private void getRevitalizers() {
        // Blocks on get() until ParseRevitalizers returns the item array; a null array or a failed
        // wait skips the block below and leaves every slot and view as it was.
        AsyncTask<String, Void, JSONArray> getMarkerstmp = new ParseRevitalizers(DeadActivity.this).execute();
        JSONArray ArrayUserdata = null;
        try {
            ArrayUserdata = getMarkerstmp.get();
            if (ArrayUserdata != null) {
                try {

                    //This will change the image and set the status to on or disabled for using this item
                    ImageView itemview1 = (ImageView) findViewById(R.id.vItem1);
                    ImageView itemview2 = (ImageView) findViewById(R.id.vItem2);
                    ImageView itemview3 = (ImageView) findViewById(R.id.vItem3);
                    ImageView itemview4 = (ImageView) findViewById(R.id.vItem4);
                    itemview1.setVisibility(View.INVISIBLE); //hide all items until they are filled
                    itemview2.setVisibility(View.INVISIBLE);
                    itemview3.setVisibility(View.INVISIBLE);
                    itemview4.setVisibility(View.INVISIBLE);
                    Resources res = getResources();
                    int nopic = res.getIdentifier("none", "drawable", getPackageName());
                    //Parse through the elements
                    for (int i = 0; i < ArrayUserdata.length(); i++) {
                        // Only indexes 0 to 3 match a case, so entries past the fourth are read
                        // but ignored; a JSONException ends the loop and leaves the remaining
                        // slots hidden.
                        JSONObject jUserdata = ArrayUserdata.getJSONObject(i);
                        int resID;
                        switch (i) {
                            case 0:
                                item1name = jUserdata.getString("name");
                                item1refill = jUserdata.getString("health_refill");
                                item1dbid = jUserdata.getString("id");
                                // The drawable name comes from the item name, lowercased with
                                // spaces turned to underscores: "Health Pack" becomes
                                // ic_item_health_pack. getIdentifier returns 0 when no drawable
                                // has that name.
                                String imagename = item1name.toLowerCase().replace(" ", "_");

                                resID = res.getIdentifier("ic_item_" + imagename, "drawable", getPackageName());
                                itemview1.setImageResource(resID);
                                itemview1.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                item2name = jUserdata.getString("name");
                                item2refill = jUserdata.getString("health_refill");
                                item2dbid = jUserdata.getString("id");
                                resID = res.getIdentifier("ic_item_" + (item2name.toLowerCase().replace(" ", "_")), "drawable", getPackageName());
                                itemview2.setImageResource(resID);
                                itemview2.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                item3name = jUserdata.getString("name");
                                item3refill = jUserdata.getString("health_refill");
                                item3dbid = jUserdata.getString("id");
                                resID = res.getIdentifier("ic_item_" + (item3name.toLowerCase().replace(" ", "_")), "drawable", getPackageName());
                                itemview3.setImageResource(resID);
                                itemview3.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                item4name = jUserdata.getString("name");
                                item4refill = jUserdata.getString("health_refill");
                                item4dbid = jUserdata.getString("id");
                                resID = res.getIdentifier("ic_item_" + (item4name.toLowerCase().replace(" ", "_")), "drawable", getPackageName());
                                itemview4.setImageResource(resID);
                                itemview4.setVisibility(View.VISIBLE);
                                break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dead);
        // Make app always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // doInBackground reads url[0], so execute needs at least one argument; the value itself
        // does not change the request.
        getlastkiller checklogin = new getlastkiller();
        String[] checkurl = {""};
        AsyncTask<String, Void, String> checkstrtmp = checklogin.execute(checkurl);
        // Fallback used only when get() throws; errors inside the request are turned into text by
        // the task itself.
        String killer = "-DELETED PLAYER-";
        try {
            killer = checkstrtmp.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            killer = "-DELETED PLAYER-";
        } catch (ExecutionException e) {
            killer = "-DELETED PLAYER-";
            e.printStackTrace();
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        namestring = settings.getString("playername", "");
        passstring = settings.getString("password", "");
        userid = settings.getString("userid", "0");

        // A missing "last_death" yields "error", which is shown as is and does not parse.
        last_death = settings.getString("last_death", "error");
        RESPAWN_HRS = settings.getString("RESPAWN_HRS", "2"); //default of 2 hrs
        TextView textfragment1 = (TextView) findViewById(R.id.textfragment1);
        TextView textfragment2 = (TextView) findViewById(R.id.textfragment2);
        TextView textfragment3 = (TextView) findViewById(R.id.textfragment3);
        TextView textfragment4 = (TextView) findViewById(R.id.textfragment4);
        textfragment1.setText(getString(R.string.dead_text1));
        textfragment3.setText(Html.fromHtml("<font color=red><b>"+killer+"</b></font>"));
        textfragment4.setText("(" + last_death + ")");


        // parse with a ParsePosition returns null instead of throwing when the text does not match
        // simpledateformat.
        ParsePosition pos = new ParsePosition(0);
        lastkilldate = simpledateformat.parse(last_death, pos);

        Calendar cal = Calendar.getInstance();
        // With no parsed death time, cal keeps the current time, so respawn lands RESPAWN_HRS from
        // now and the player stays dead.
        if (lastkilldate != null) cal.setTime(lastkilldate);
        // Adds RESPAWN_HRS to the death time: a death at 13:00:00 with "2" gives a respawn time of
        // 15:00:00.
        cal.add(Calendar.HOUR, Integer.valueOf(RESPAWN_HRS));
        Date deletiondate = cal.getTime();
        String respawnstr = DateFormat.format("yyyy-MM-dd HH:mm:ss", deletiondate).toString();

        Calendar current = Calendar.getInstance();
        Date currentdate = current.getTime();

        // Strict comparison: at 14:59 in the example above the player stays dead, and at exactly
        // 15:00:00 or later the respawn branch runs.
        if (deletiondate.after(currentdate)) {
            respawn = false;
        } else {
            //Respawn
            new ParseRespawn(DeadActivity.this).execute();
            // ParseRespawn is not waited on before MainActivity starts.
            Intent run = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(run);
            finish();

        }

        // Shows the computed respawn time under the dead_text2 string.
        textfragment2.setText(getString(R.string.dead_text2) + "\n" + respawnstr);


        //get revitalizers
        getRevitalizers();

        // Check for new messages periodically
        if (!refreshmsgrunning) {
            // The runnable reposts itself after each check, so one pending copy keeps a fixed
            // cycle until onPause or onDestroy removes it; refreshmsgrunning stops onCreate from
            // posting a second loop.
            refreshMsgRunnable = new Runnable() {
                @Override
                public void run() {
                    msgcheck();
                    refreshmsg.postDelayed(refreshMsgRunnable, refreshmsginterval);
                }
            };

            refreshmsg.postDelayed(refreshMsgRunnable, refreshmsginterval);
            refreshmsgrunning=true;
        }
    }
    public void messageclick(View v) {
        Intent run = new Intent(getApplicationContext(), MessagesActivity.class);
        startActivity(run);
        onPause();
        onDestroy();
        finish();
    }
    //Check for message
    public String unreadmsgs = "0";
    public Boolean hasmessage = false;

    /**
     * Blocks on getmessages until the count text arrives; if the wait fails, unreadmsgs keeps its
     * previous value.
     */
    public void msgcheck(){
        getmessages dbpush = new getmessages();
        String[] command = {""};
        AsyncTask<String, Void, String> setdbpushtmp = dbpush.execute(command);
        try {
            unreadmsgs = setdbpushtmp.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        ImageView msgindicator = (ImageView) findViewById(R.id.messagelogo);
        Resources res = getResources();
        int on = res.getIdentifier("ic_message_enabled", "drawable", getPackageName());
        int off = res.getIdentifier("ic_message_disabled", "drawable", getPackageName());

        int tmp;
        // Only text that trims to "0" turns the icon off: "0 \n" gives off, while "3" gives on.
        if (!unreadmsgs.trim().equals("0")) {
            tmp = on;
            hasmessage = true;
        } else {
            tmp = off;
            hasmessage = false;
        }

        msgindicator.setImageDrawable(getResources().getDrawable(tmp));
    }
    //Back button just closes this screen
    public void onBackPressed() {
        finish();
    }

    //Refresh
    public Handler refreshmsg = new Handler();
    public Runnable refreshMsgRunnable;
    /**
     * Delay in milliseconds, used both for the first post and for every repost, so 5000 means one
     * check each five seconds.
     */
    public Integer refreshmsginterval=5000;
    public Boolean refreshmsgrunning=false;

    public void onPause() {
        super.onPause();

        // Removing the runnable stops the polling loop while the screen is not in front.
        if(refreshmsg != null){
            refreshmsg.removeCallbacks(refreshMsgRunnable);
            refreshmsgrunning=false;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if(refreshmsg != null) {
            refreshmsg.removeCallbacks(refreshMsgRunnable);
            refreshmsgrunning=false;
        }

    }

    public void onResume() {
        super.onResume();


        // Check for new messages periodically
        if(refreshmsg != null) {
            // Removing before posting keeps at most one pending copy, because onCreate has already
            // posted the runnable before the first onResume.
            refreshmsg.removeCallbacks(refreshMsgRunnable);
            refreshmsg.postDelayed(refreshMsgRunnable, refreshmsginterval);
        }
    }

    /**
     * Posts userid to get_lastkiller.php and returns the response text, which onCreate shows as
     * the killer's name.
     */
    private class getlastkiller extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {

            String checkurl = url[0];
            String contentstr = "";
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            String security_token = settings.getString("security_token", "");
            String security_key = settings.getString("security_key", "none");
            // Also refreshes the activity's userid field from preferences, on the background
            // thread.
            userid = settings.getString("userid", "0");
            // Token and key joined by a colon, then Base64 encoded without line breaks for the
            // Basic Authorization header.
            String security = security_token + ":" + security_key;
            // Request the last killer from the server.
            HttpClient client = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/get_lastkiller.php");

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("userid", userid));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
                // Execute HTTP Post Request
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler throws for status codes of 300 and above, which lands in
                // the catch and yields "NOK" followed by the exception text.
                contentstr = client.execute(httppost, responseHandler);

            } catch (Exception e) {
                contentstr = "NOK" + e;
            }
            // Send the request again and read the body line by line.

            try {
                HttpResponse response = client.execute(httppost);
                StatusLine statusline = response.getStatusLine();
                int statusCode = statusline.getStatusCode();
                // Only a 200 reply overwrites contentstr; any other status keeps the text from the
                // first attempt.
                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    // Lines are appended without separators, so a multi-line body comes back as a
                    // single line.
                    contentstr = builder.toString();


                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();

            }
            return contentstr;
        }

        /**
         * Does nothing; onCreate reads the result through get() instead.
         */
        protected void onPostExecute(String result) {

        }
    }


    //Check if there are unread messages
    private class getmessages extends AsyncTask<String, Void, String> {

        /**
         * Posts userid to get_unreadmessages.php with the same Basic Authorization header as
         * getlastkiller and returns the body, which msgcheck reads as the unread count.
         */
        @Override
        protected String doInBackground(String... url) {

            String getmessages = url[0];
            // Starting value, returned unchanged when a connect or socket timeout is caught below.
            String contentstr = "NOK";
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            String security_token = settings.getString("security_token", "");
            String security_key = settings.getString("security_key", "none");
            // Reads userid into a local, leaving the activity field untouched.
            String userid = settings.getString("userid", "0");
            String security = security_token + ":" + security_key;
            // Request the unread message count from the server.
            try {
                HttpClient client = new DefaultHttpClient();
                HttpParams httpParams = client.getParams();
                HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/get_unreadmessages.php");

                StringBuilder builder = new StringBuilder();

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("userid", userid));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
                // Execute HTTP Post Request
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                contentstr = client.execute(httppost, responseHandler);

            } catch (ConnectTimeoutException e) {
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                // Other failures report "0 \n", which msgcheck trims to "0" and shows as no unread
                // messages.
                contentstr = "0" + " \n";
            }


            return contentstr;
        }

        protected void onPostExecute(String result) {

        }
    }
}
