/*
 * Lets the user write a message to the recipient named in the starting intent, optionally
 * prefilled as a reply, and posts it to the server named by the servername resource. onCreate
 * reads the recipient, the return target and any quoted message from intent extras, and reads the
 * credentials from the shared preferences store. Sending covers the form with a blocker view and
 * runs pushMsgToDB off the UI thread; on success it moves to the activity named by returnto. Back
 * and delete ask for confirmation before leaving, and close, back and delete all clear the
 * displaypopups flag.
 */
package com.dorsafen.assassin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ComposeMessageActivity extends Activity {

	
	public String date="";
	/**
	 * The recipient, returnto and old subject and message come from intent extras and are null
	 * when a key is absent. The security strings and user identity come from preferences.
	 */
	String sender="",
			subject="",
			message="",
			dbid="",
			username="",
			userid="",
			security_token = "", 
			security_key = "",
			security = "",
			msgto_name = "",
			msgto_id = "",
			returnto = "",
			old_subject = "", 
			old_message = "";
	public static final String PREFS_NAME = "AssassinPreferences";
	
	/**
	 * Splits the text at the cursor, inserts a four-character token and places the cursor just
	 * after it. With "hi" and the cursor at 2, the text becomes "hi[:)]" and the cursor moves to
	 * 6. The other smiley handlers differ only in the token.
	 */
	public void smileclick(View v){
		EditText msgtext = (EditText)findViewById(R.id.tmessage);
		int cursor = msgtext.getSelectionStart();
		int end = msgtext.getText().length();
		String split1 = msgtext.getText().toString().substring(0, cursor);
		String split2 = msgtext.getText().toString().substring(cursor, end);
		msgtext.setText(split1 + "[:)]" + split2);
		msgtext.setSelection(split1.length()+4);
	}
	
	public void sadclick(View v){
		EditText msgtext = (EditText)findViewById(R.id.tmessage);
		int cursor = msgtext.getSelectionStart();
		int end = msgtext.getText().length();
		String split1 = msgtext.getText().toString().substring(0, cursor);
		String split2 = msgtext.getText().toString().substring(cursor, end);
		msgtext.setText(split1 + "[:(]" + split2);	
		msgtext.setSelection(split1.length()+4);
	}
	
	public void tongueclick(View v){
		EditText msgtext = (EditText)findViewById(R.id.tmessage);
		int cursor = msgtext.getSelectionStart();
		int end = msgtext.getText().length();
		String split1 = msgtext.getText().toString().substring(0, cursor);
		String split2 = msgtext.getText().toString().substring(cursor, end);
		msgtext.setText(split1 + "[:P]" + split2);	
		msgtext.setSelection(split1.length()+4);
	}
	
	public void twinkclick(View v){
		EditText msgtext = (EditText)findViewById(R.id.tmessage);
		int cursor = msgtext.getSelectionStart();
		int end = msgtext.getText().length();
		String split1 = msgtext.getText().toString().substring(0, cursor);
		String split2 = msgtext.getText().toString().substring(cursor, end);
		msgtext.setText(split1 + "[;)]" + split2);	
		msgtext.setSelection(split1.length()+4);
	}
	
    //Override hardware back button!
    @Override
    public void onBackPressed() {
    	// Back does not leave at once: after clearing the flag, return_back asks whether to
    	// discard the draft.
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("displaypopups", false);
    	// Commit the edits!
    	editor.commit();
    	return_back();
  
    	
    }
	//Button back
    public void onClickClose(View view){
    	// Unlike back and delete, close skips the discard prompt and goes to MainActivity
    	// regardless of returnto.
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("displaypopups", false);
    	// Commit the edits!
    	editor.commit();
		Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();

    }
    
    /**
     * Treats returnto as a simple class name in this package, so "MainActivity" becomes
     * com.dorsafen.assassin.MainActivity. It then starts that class and finishes this activity.
     */
    public void intentbuilder(){
    	Class<?> c = null;

    	if (returnto != null){
	    	try {
				c = Class.forName("com.dorsafen.assassin."+ returnto);
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
    	}
    	 
    	Intent intent = new Intent(this, c);
        startActivity(intent);
        finish();
    }
    
    public void return_back(){
      	
    	// The dialog cannot be cancelled, so only its two buttons close it. Discard leaves through
    	// intentbuilder, while cancel only dismisses the dialog and keeps the draft.
    	AlertDialog delalert = new AlertDialog.Builder(this).create();
    	delalert.setCancelable(false);
    	final String confirmtext = getResources().getString(R.string.msg_confirmdiscard);
    	delalert.setMessage(confirmtext);
    	
    	
		delalert.setButton(getString(R.string.msg_discard),new DialogInterface.OnClickListener() 
		{
		public void onClick(DialogInterface dialog, int which)
			{	
				intentbuilder();
			}
		});  
		
		delalert.setButton2(getString(R.string.msg_cancel),new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				
					
					dialog.dismiss();
			}
		});
		delalert.show();
    	
    	
    }
    /**
     * The blocker is shown and brought to the front while the post runs, and onPostExecute hides
     * it again. The argument passed to execute is never read.
     */
    public void sendclick(View v){
    	//Create block overlay
    	TextView blockview = (TextView)findViewById(R.id.blocker);
    	blockview.setVisibility(View.VISIBLE);
    	blockview.bringToFront();
    	
    	pushMsgToDB pushmsg = new pushMsgToDB();
    	pushmsg.execute("");

    }
    
    void disableblocker(){
    	//Disable block overlay
    	TextView blockview = (TextView)findViewById(R.id.blocker);
    	blockview.setVisibility(View.INVISIBLE);
    	
    }
	public void deleteclick(View v){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("displaypopups", false);
		// Commit the edits!
		editor.commit();
		return_back();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {			
		//This removes the titlebar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);	
		//This sets the layout specified in the xml
		setContentView(R.layout.activity_composemessage);
		//This will turn on Screen always on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			msgto_name = extras.getString("msgto_name");
			msgto_id = extras.getString("msgto_id");
			returnto = extras.getString("returnto");
			old_subject = extras.getString("subject");
			old_message = extras.getString("message");
		}
		
		//get variables from local storage
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		security_token = settings.getString("security_token", "");
		security_key = settings.getString("security_key", "none");
		// Joined as token:key, this string becomes the Basic credentials sent with each post.
		security = security_token + ":" + security_key;
		username = settings.getString("username", "none");
		userid = settings.getString("userid", "0");

		TextView tto = (TextView)findViewById(R.id.tto);
		tto.setText(msgto_name);
		
		// A reply is prefilled only when both the subject and message extras are present. Each
		// "<br />" becomes a line separator, which reverses the conversion done before sending.
		// The four smiley img tags become the same bracket tokens the smiley buttons insert.
		if (old_subject != null && old_message != null) {

			EditText subjecttext = (EditText)findViewById(R.id.editSubject);
			EditText msgtext = (EditText)findViewById(R.id.tmessage);
			subjecttext.setText("Re: " + old_subject);
			String lineSep = System.getProperty("line.separator");
			old_message = old_message.replaceAll("<br \\/>",lineSep);
			//Convert smiles
			old_message = old_message.replaceAll("<img src=\"smile\">","\\[\\:\\)\\]");
			old_message = old_message.replaceAll("<img src=\"sad\">","\\[\\:\\(\\]");
			old_message = old_message.replaceAll("<img src=\"tongue\">","\\[\\:P\\]");
			old_message = old_message.replaceAll("<img src=\"twink\">","\\[\\;\\)\\]");
			msgtext.setText( "\n\n--- original message ---\n" + old_message);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
    @SuppressWarnings("unused")
	private Date stringToDate(String aDate,String aFormat) {
    	
    	    // Because of the ParsePosition, an unparseable string yields null instead of throwing;
    	    // a null input also returns null.
    	    if(aDate==null) return null;
    	    ParsePosition pos = new ParsePosition(0);
    	    SimpleDateFormat simpledateformat = new SimpleDateFormat(aFormat); 
    	    Date stringDate = simpledateformat.parse(aDate, pos);    
    	    return stringDate;    
    } 
    
    /**
     * Parses the date in UTC with the given pattern and returns epoch milliseconds, or 0 when
     * parsing throws.
     */
    public static long getDateMillis(String theDate, String format)
    {
      SimpleDateFormat sfd = new SimpleDateFormat(format, Locale.getDefault());
	  sfd.setTimeZone(TimeZone.getTimeZone("UTC"));		
      long l = 0;
      try {
        Date d = sfd.parse(theDate);
        l = d.getTime();
      }catch(Exception ex){}
      return l;
    }
    
    @SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change delivered here locks the orientation to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	private class pushMsgToDB extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... urls) {
			// Failure marker checked by onPostExecute; every exception is caught below, so it
			// survives unless the request completes.
			String contentstr="0 \n";

			  try {
				    HttpClient client = new DefaultHttpClient();  
				    HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/set_message.php");
				 // Add your data
					EditText subjecttext = (EditText)findViewById(R.id.editSubject);
					EditText messagetext = (EditText)findViewById(R.id.tmessage);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			        nameValuePairs.add(new BasicNameValuePair("from", userid));  	    
					nameValuePairs.add(new BasicNameValuePair("to", msgto_id));  	    
					nameValuePairs.add(new BasicNameValuePair("subject", subjecttext.getText().toString()));  	    
					String lineSep = System.getProperty("line.separator");
					// The line separator acts as a regex, and the escaped slash in the replacement
					// yields the literal "<br />" that onCreate turns back into line breaks.
					String convertedtext = messagetext.getText().toString().replaceAll(lineSep,"<br \\/>");
			        nameValuePairs.add(new BasicNameValuePair("msg", convertedtext));
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			        // NO_WRAP keeps the Base64 credentials on one line with no trailing newline
			        // inside the header.
			        httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
			        
			        // Execute HTTP Post Request
			    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
			        // BasicResponseHandler returns the body as a string and throws for status
			        // codes of 300 or more, which leaves the failure marker in place.
			        contentstr = client.execute(httppost, responseHandler);
			    }catch(Exception ex){}			
			return contentstr;  
		}

		@Override
		protected void onPostExecute(String result) {	
			// Runs on the UI thread and always removes the blocker. Only an exact match with the
			// marker counts as failure; any other body is treated as sent and leaves through
			// intentbuilder.
			disableblocker();
			if ("0 \n".equals(result)) {
				Toast.makeText(getApplicationContext(), "Message not sent", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "Message sent", Toast.LENGTH_SHORT).show();
				intentbuilder();
			}
		}
	}
}
