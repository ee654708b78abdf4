/*
 * Shows the player's messages in a list, newest first. On create, ParseMessages runs in the
 * background and onCreate waits for its JSON array, turns each entry into a Message in the shared
 * Messages list, then hands that same list to MessageAdapter, which draws unread rows in bold.
 * Tapping a row stores its id in the preferences and in the intent, then replaces this screen with
 * ViewMessageActivity. Back always returns to MainActivity.
 */
package com.dorsafen.assassin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesActivity extends Activity {

	public static final String PREFS_NAME = "AssassinPreferences";

	ArrayList<Message> Messages = new ArrayList<Message>();

	ListView list;

	//receive the messages of the player, newest first
	private void creatListOfMessages(){

		// The task is bound to this activity and started with no arguments; its result is read
		// just below.
		AsyncTask<String, Void, JSONArray> task = new ParseMessages(this).execute();

		JSONArray ArrayMessages;

		try {

			// get() waits until the background task ends, so Messages is full before onCreate
			// builds the adapter over it.
			ArrayMessages = task.get();

			// A null array yields a single ERROR row whose empty id makes the click listener
			// ignore it.
			if (ArrayMessages!=null){

				try{

					// A JSONException stops the loop, and the rows added before it stay in the
					// list.
					for (int i = 0; i < ArrayMessages.length(); i++) {

						JSONObject jMessage = ArrayMessages.getJSONObject(i);

						String id = jMessage.getString("id");
						String timestamp = jMessage.getString("timestamp");
						String sender = jMessage.getString("sender");
						// getString turns a JSON null into the text "null", so a null sender and a
						// literal "null" both show as deleted.
						if(sender.equals("null")){
							sender = "-- deleted user --";
						}
						String subject = jMessage.getString("subject");
						try {
							// URL-decodes the subject, so "Hi%21+there" becomes "Hi! there".
							subject = URLDecoder.decode(subject, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// The read flag stays a string; the adapter treats "0" as unread.
						String read = jMessage.getString("read");

						Messages.add(new Message(0, timestamp, sender, subject, read, id));

					}

				} catch(JSONException e){e.printStackTrace();}

			}

			else{ Messages.add(new Message(0, "", "ERROR", "", "1", ""));}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}

	//one row a message: sender, date and subject; unread ones in bold
	private static class MessageAdapter extends ArrayAdapter<Message> {

		public MessageAdapter(Context context, List<Message> messages) {
			super(context, R.layout.list_message, messages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when the list offers one and inflates a new row only
			// otherwise.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_message, parent, false);
			}

			TextView date = (TextView) convertView.findViewById(R.id.tdate);
			TextView sender = (TextView) convertView.findViewById(R.id.tfrom);
			TextView subject = (TextView) convertView.findViewById(R.id.tsubject);

			Message message = getItem(position);
			// Only "0" gives bold; any other value, including the "1" of the ERROR row, gives
			// normal type.
			int style = message.getread_().equals("0") ? Typeface.BOLD : Typeface.NORMAL;

			date.setText(message.gettimestamp_());
			sender.setText(message.getsender_());
			sender.setTypeface(null, style);
			subject.setText(message.getsubject_());
			subject.setTypeface(null, style);

			return convertView;

		}

	}

	/**
	 * Starts MainActivity and finishes this screen instead of just going back.
	 */
	public void onBackPressed() {

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must run before the adapter is built, because the adapter wraps the Messages list as it
		// is.
		creatListOfMessages();

		final MessageAdapter adapter = new MessageAdapter(this, Messages);

		list = (ListView) findViewById(R.id.listView1);
		list.setAdapter(adapter);

		final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

				String dbid = adapter.getItem(position).getid_();
				// Skips the ERROR row, which has an empty id.
				if (!dbid.equals("")) {

					//ParseMessagedetails reads the message id from the preferences
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					// commit() writes synchronously, so the id is stored before the next screen
					// starts.
					editor.putString("dbid", dbid);
					editor.commit();

					Intent intent = new Intent(MessagesActivity.this, ViewMessageActivity.class);
					intent.putExtra("dbid", dbid);
					startActivity(intent);
					finish();

				}

			}

		};

		list.setOnItemClickListener(listener);

	}

}
