/*
 * Collects a username, email and password for sign-up, asks for the password a second time in a
 * dialog, and posts the data to the server's signup endpoint. The flow runs signupclick, then
 * secondcheck, then checkpassed, which starts SignupToDB and waits for its reply string in the
 * result field. The task's onPostExecute then calls inject, which maps that string to a message
 * for showalert. Values shared between these steps live in activity fields, and the basic-auth
 * credential in security must be built in onCreate before any request is sent.
 */
package com.dorsafen.assassin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SignupActivity extends Activity {
	
	// VARS
	
	public String name = "";
	public String playername = "";
	/**
	 * Characters the filter drops from typed input; the space at the end means spaces are blocked
	 * too.
	 */
	private String blockCharacterSet = "~#^|$%&*!:()[]{}?+-/\\;äöüß´` ";
	public String userstr = "";
	public String emailstr = "";
	public String passstr = "";
	/**
	 * Holds the server's reply code; inject compares it against fixed codes, and this initial
	 * value maps to the injection-error message if no reply replaces it.
	 */
	public String result = "ERRINJECTING";
	public Boolean alert = false;
	public String passcheck = "";
	public String returnto;
	// Saved Preferences
	public static final String PREFS_NAME = "AssassinPreferences";
	// TOS?
	public Boolean tosvalue = false;
	
	// Input Filters
				private InputFilter filter = new InputFilter() { 
			   	// Rejects an edit only when the whole inserted text is a substring of
			   	// blockCharacterSet: typing "#" returns "" and is dropped, while pasting "a#" is
			   	// not a substring and is kept unchanged, since returning null accepts the edit.
			   	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
			   	if (source != null && blockCharacterSet.contains("" + source)) { 
			   		return ""; } 
			   	return null; } 
			   	};
	
	
	
	public void secondcheck() {
		// Password Check Dialog
		AlertDialog.Builder promptalert = new AlertDialog.Builder(this);
		promptalert.setTitle("repeat Password");
		promptalert.setCancelable(false);
		promptalert.setMessage("Please re-type your password!");
		// The retype field uses the same filter as the password box, so a blocked character cannot
		// make the two entries differ.
		final EditText input1 = new EditText(this);
		input1.setFilters(new InputFilter[] {filter}); 
		input1.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		promptalert.setView(input1);
		promptalert.setPositiveButton(getString(R.string.SetNewSafeHouse_OK), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String input = input1.getText().toString();
				passcheck = input;
				// An exact match moves on to validation; any difference, including an empty retype
				// against a non-empty password, only shows an alert that keeps the activity open.
				if(passcheck.equals(passstr)){
					checkpassed();
				}
				else{
					showalert("Wrong Password", false);
				}
			}
		});
		promptalert.show();
	}
	
// Signupclick-Method
public void signupclick(View v) {
	// Find Elements
	EditText user  = (EditText)findViewById(R.id.eUsername);
	EditText pass  = (EditText)findViewById(R.id.ePassword);
	EditText email  = (EditText)findViewById(R.id.eEmail);
	CheckBox tos  = (CheckBox)findViewById(R.id.tosCheckBox);
	// Get User-Input
	userstr = user.getText().toString();
	passstr = pass.getText().toString();
	emailstr = email.getText().toString();
	tosvalue = tos.isChecked();
	// Password Check
	secondcheck();
	}	
	
public void checkpassed(){
	
	// Each empty field shows its own toast, so several toasts can appear at once.
	Boolean inject = true;

	// Check Variables
	if(userstr.equals("")){ inject = false; Toast.makeText(getApplicationContext(), "Please select a username!", Toast.LENGTH_SHORT).show();}
	if(emailstr.equals("")){ inject = false; Toast.makeText(getApplicationContext(), "Please enter an email address!", Toast.LENGTH_SHORT).show();}
	if(passstr.equals("")){ inject = false; Toast.makeText(getApplicationContext(), "Please select a password!", Toast.LENGTH_SHORT).show();}
	// With ToS unchecked nothing is sent; with it checked, the request starts only if every
	// earlier check left inject true.
	if(tosvalue==false){ inject = false; Toast.makeText(getApplicationContext(), "You will have to accept the ToS!", Toast.LENGTH_SHORT).show();}
	else{
		// Write User to DB
		if(inject){
	    // Start Signup-Thread
	    SignupToDB signuptask = new SignupToDB();
	    AsyncTask<String, Void, String> signupresult = signuptask.execute("");
		this.alert = true;
		try {
			// get() blocks until doInBackground returns, so result is set before onPostExecute can
			// run on this thread and call inject.
			this.result = signupresult.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		}
	  }
}	
	
// Ready backend communication
public String security_token;
public String security_key;
public String security;
	
	
	// ********************* OWN METHODS ********************
	
	private class SignupToDB extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            
        	String contentstr = "";
			try {
				
				// Connection Timeout
				HttpClient client = new DefaultHttpClient();
				HttpParams httpParameters = client.getParams();
				// Connection attempts give up after 10000 ms, and reads give up after 9000 ms
				// without data.
				int timeout = 10000; // 10 seconds max
				int Sotimeout = 9000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, Sotimeout);
				
				// the secure-file with authentication
				HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/inject_signup.php");
				StringBuilder builder = new StringBuilder();
   
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("username",userstr));
				nameValuePairs.add(new BasicNameValuePair("email",emailstr));
				nameValuePairs.add(new BasicNameValuePair("password",passstr));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    
				// authenticate with basic auth
				httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
				ResponseHandler<String> responseHandler=new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws on a non-2xx
				// status, which lands in the generic catch.
				contentstr = client.execute(httppost, responseHandler);
				TextView test = (TextView)findViewById(R.id.conninterrupt);
				
			} catch (ConnectTimeoutException e) {
			} catch (SocketTimeoutException e) {
			} catch (Exception e) {
				contentstr = "0"; }
				return contentstr;
    }
    @Override
	protected void onPostExecute(String result) {
    	// The result parameter is not used; inject reads the field that checkpassed wrote.
    	inject();
    }
    }	
	
public void inject(){
	
	// Get DB-Result
	Integer dbresult = 0;
	String text = "";
	// Close the activity after the dialog on success
	boolean close = false;
	if(result.equals("ERRINJECTING")){
		text = getResources().getString(R.string.ERRINJECTING);
		dbresult = 0;
		}
	if(result.equals("OK")) {
	    text = getResources().getString(R.string.OK);
	    dbresult = 1;
	    // Only the OK reply closes the activity, once the user dismisses the dialog.
	    close = true;
		}
		if(result.equals("ALREADYACTIVE")) {
		    text = getResources().getString(R.string.ALREADYACTIVE);
		    dbresult = 2;
			}
				if(result.equals("ALREADYREGISTERED")) {
				    text = getResources().getString(R.string.ALREADYREGISTERED);
				    dbresult = 3;
					}
				if(result.equals("MAILALREADYACTIVE")) {
				    text = getResources().getString(R.string.MAILALREADYACTIVE);
				    dbresult = 4;
					}
				if(result.equals("MAILALREADYREGISTERED")) {
					text = getResources().getString(R.string.MAILALREADYREGISTERED);
				    dbresult = 5;
					}
	showalert(text,close);
	
}

/**
 * With close true the OK button finishes the activity; otherwise OK only dismisses the dialog.
 */
public void showalert(String message,final Boolean close){
	AlertDialog.Builder ad=new AlertDialog.Builder(this);
    ad.setTitle("Sign-Up");
    ad.setMessage(message);
    if(close){
    ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    	});
    }
    else{
    	ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        	});
    }
    ad.setIcon(R.drawable.ic_agent);
    ad.show();
    // alert goes back to false once the dialog is shown, pairing with the true set in checkpassed.
    this.alert = false;

}

	// ************************ OVERLOADS **************************
	
	@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_signup);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	security_token = getString(R.string.auth_token);
	security_key = getString(R.string.auth_pass);
	// Builds the user:password form that basic authentication expects; SignupToDB encodes it for
	// each request.
	security = security_token + ":" + security_key;
	// Elements
	EditText user  = (EditText)findViewById(R.id.eUsername);
	EditText pass  = (EditText)findViewById(R.id.ePassword);
	EditText email  = (EditText)findViewById(R.id.eEmail);
	TextView tostextview = (TextView)findViewById(R.id.TOSTextView);
    tostextview.setText(Html.fromHtml(getResources().getString(R.string.tos)));
	tostextview.setMovementMethod(LinkMovementMethod.getInstance());
    // This second setText replaces the text taken from the tos resource, so this inline link text
    // is what is displayed.
    tostextview.setText(Html.fromHtml("I accept the <a href=\"http://signup-host.example/help.php?ToS\">terms of service</a>"));
	tostextview.setMovementMethod(LinkMovementMethod.getInstance());
	// Input Filter
	user.setFilters(new InputFilter[] {filter});
	email.setFilters(new InputFilter[] {filter});	
	pass.setFilters(new InputFilter[] {filter});
}

public void closeclick(View v) {
	finish();
}

/**
 * Back closes the sign-up screen without asking for confirmation.
 */
public void onBackPressed() {
		finish();
}	

}
