package com.dorsafen.assassin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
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

public class ViewMessageActivity extends Activity {
    public static final String PREFS_NAME = "AssassinPreferences";
    public String date = "";
    String sender = "";
    String senderid = "";
    String subject = "";
    String message = "";
    String dbid = "";
    String username = "";
    String security_token = "";
    String security_key = "";
    String security = "";


    // Turns every match of the pattern into an "assassin_itm://" link pointing to the given target.
    public static void addLink(TextView text, String patternToMatch, String link) {

        Linkify.TransformFilter filter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(final Matcher match, String url) {
                return link;
            }
        };

        Pattern pattern = Pattern.compile(patternToMatch);
        Linkify.addLinks(text, pattern, "assassin_itm://", null, filter);
    }

    public class MyCustomReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals("com.example.blindassistant.UPDATE_GPS_UI")){
            }
            else if(action.equals("com.example.blindassistant.UPDATE_CONTEXT_UI")){
            }
        }
    }

    public class myTrackedActivity extends Activity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

    private class updateMessage extends AsyncTask<String, Void, String > {

        @Override
        protected String doInBackground(String... urls) {
            String contentstr = "";

            try {
                HttpClient client = new DefaultHttpClient();

                client.getParams();

                HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/change_message.php");

                List<NameValuePair> nameValuePairs = new ArrayList<>(1);

                nameValuePairs.add(new BasicNameValuePair("dbid", dbid));
                nameValuePairs.add(new BasicNameValuePair("action", urls[0]));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                contentstr = client.execute(httppost, responseHandler);
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Connection timeout!", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                contentstr = "0 \n";

            }
            return contentstr;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    public void messageaction(String action) {

        updateMessage dbpush = new updateMessage();

        String[] command = {action};

        dbpush.execute(command);

        Intent intent = new Intent(this, MessagesActivity.class);
        startActivity(intent);
        finish();
    }

    public void unreadclick(View v){
        messageaction("set_unread");
	}

	public void deleteclick(View v){

        final AlertDialog delalert = new AlertDialog.Builder(ViewMessageActivity.this).create();
        delalert.setCancelable(false);
        String confirmtext = getResources().getString(R.string.msg_confirmdel);
        delalert.setMessage(confirmtext);
        delalert.setButton(getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                messageaction("delete");
            }
        });
        delalert.setButton2(getString(R.string.msg_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        delalert.show();

	}

	public void replyclick(View v){

        Intent run = new  Intent(getApplicationContext(),
                ComposeMessageActivity.class);
        run.putExtra("msgto_id", senderid);
        run.putExtra("msgto_name", sender);
        run.putExtra("subject", subject);
        run.putExtra("message", message);
        run.putExtra("returnto", "MessagesActivity");
        startActivity(run);
        onPause();
        onDestroy();
        finish();
	}

    private void creatListOfBookingdata() {

        ParseMessagedetails task = new ParseMessagedetails(this);
        task.execute();
        try {
            JSONArray ArrayMessagedata = task.get();
            if (ArrayMessagedata != null) {
                try {
                    for (int i = 0; i < ArrayMessagedata.length(); i++) {

                        JSONObject jMessagedata = ArrayMessagedata.getJSONObject(i);
                        date = jMessagedata.getString("timestamp");
                        sender = jMessagedata.getString("sender");
                        if(sender.equals("null")){
                            sender = "-- deleted user --";
                        }
                        senderid = jMessagedata.getString("msg_from");
                        try {
                            subject= URLDecoder.decode(jMessagedata.getString("subject"), "UTF-8");
                            message= URLDecoder.decode(jMessagedata.getString("msg"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        dbid = jMessagedata.getString("id");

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

    @Override
    public void onBackPressed(){
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("displaypopups", false);
        editor.commit();

        Intent intent = new Intent(this, MessagesActivity.class);
        startActivity(intent);
        finish();
    }

    public void onClickClose(View view) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("displaypopups", false);
        editor.commit();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewmessage);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            dbid = extras.getString("dbid");
        }

        creatListOfBookingdata();

        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
        security_token = settings.getString("security_token", "");
        security_key = settings.getString("security_key", "none");
        security = security_token + ":" + security_key;

        TextView tdate = (TextView) findViewById(R.id.tdate);
        tdate.setText(date);
        TextView tfrom = (TextView) findViewById(R.id.tfrom);
        tfrom.setText(sender);
        TextView tsubject = (TextView) findViewById(R.id.tsubject);
        tsubject.setText(subject);
        tsubject.setSelected(true);
        tsubject.requestFocus();
        TextView tmessage = (TextView) findViewById(R.id.tmessage);

        // Replace emoticon codes with image tags resolved to drawables below
        message = message.replaceAll("\\[\\:\\)\\]", "<img src=\"smile\">");
        message = message.replaceAll("\\[\\:\\(\\]", "<img src=\"sad\">");
        message = message.replaceAll("\\[\\:P\\]", "<img src=\"tongue\">");
        message = message.replaceAll("\\[\\:p\\]", "<img src=\"tongue\">");
        message = message.replaceAll("\\[\\;\\)\\]", "<img src=\"twink\">");
        Spanned HTMLmessage = Html.fromHtml(message, new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {
            int path = ViewMessageActivity.this.getResources().getIdentifier(source, "drawable", "com.dorsafen.assassin");
            if (path == 0) {
                return null;
            }

            Drawable drawable = ViewMessageActivity.this.getResources().getDrawable(path);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            return drawable;
        }}, null);
        tmessage.setText(HTMLmessage);
        tmessage.setEnabled(true);
        tmessage.setKeyListener(null);

        addLink(tmessage, "<itm:.*>", "");


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
