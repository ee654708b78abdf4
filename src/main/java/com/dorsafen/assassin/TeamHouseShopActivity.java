/*
 * Shows a list of house items that can be bought with credits and handles a purchase from it.
 * onCreate reads user data from shared preferences, fills the static TheseShopItems list by
 * waiting on ParseHouseShopitems, and hands it to the adapter. Tapping a row passes the item's id,
 * price and name to itemDialog. itemDialog offers the purchase only when no vault id is stored and
 * the price fits the credits; buying starts the purchase task, reloads credits into preferences
 * through getUserdata and restarts this activity. Credits are kept both as text and as the parsed
 * creditsvalue, which must stay in step.
 */
package com.dorsafen.assassin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamHouseShopActivity extends Activity {
	
	/**
	 * Created with this during field initialization; it is filled in onCreate after the items
	 * load.
	 */
	public ShopItemAdapter adapter = new ShopItemAdapter(this); // Adapter für listView
	
	public String shoptype;
	
	public String slot1item = "empty";
	public String slot2item = "empty";
	public String slot3item = "empty";
	public String slot4item = "empty";
	
	public String userid;
	public String credits;
	public String vaultid;
	public String houseid;
	// temp item
	public String itemid;
	public String itemname;
	public String itemprice;
	
	public String selected_name;
	public String selected_clip;
	public String selected_holdhits;
	public String selected_range;
	public String selected_damage;
	public String selected_protection;
	public String selected_price;
	public String selected_healthinc;
	
	/**
	 * Parsed from credits; itemDialog compares prices against it, so it must be refreshed whenever
	 * credits changes.
	 */
	public float creditsvalue;
	
	/**
	 * Static, so every instance shares the list and it survives restarts of the activity;
	 * creatListOfItems clears it before reloading.
	 */
	public static ArrayList<ShopItem> TheseShopItems = new ArrayList<ShopItem>();
	public ListView list; // Liste
	
	// Saved Preferences
		public static final String PREFS_NAME = "AssassinPreferences";
	
	// OWN METHODS
	
	private void getUserdata(){
	    
		// Parse Userdata
		ParseUserdata_noset userdatatask = new ParseUserdata_noset(this);
	    // The get() below waits on the calling thread for the task to finish.
	    AsyncTask<String, Void, JSONArray> userdatapase = userdatatask.execute();
		try {
			// get result
			JSONArray ArrayUserdata = userdatapase.get();
			if(ArrayUserdata!=null){
				try {
					// write the results into the userdata array
					for(int i = 0; i <ArrayUserdata.length();i++) {
						// get item
						this.credits = ArrayUserdata.getJSONObject(i).getString("credits");
						// Write credits to Prefs
				    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("credits", this.credits);
						// Commit the edits!
						editor.commit();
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
	
	// Buy Item (Update Vault)
	private void purchaseHouseItem(){
		// Send purchase
				ParseTeamHousePurchase purchasetask = new ParseTeamHousePurchase(this);
			    // Starts the purchase task and returns at once without its result.
			    purchasetask.execute();		
	}
	
	// AlertDialog Items
	private void itemDialog(final String current_shoptype, final String DBID,final Float price,final String name) {
		final ShopAlertDialogBuilder shopalert = new ShopAlertDialogBuilder(this);
		// Check for Vault-ID
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// A stored vaultid other than "0" means the player already has a vault entry, which leads
		// to the already-owned dialog.
		vaultid = settings.getString("vaultid", "0");
		houseid = settings.getString("houseid", "0");
		if(vaultid.equals("0")){
						// AlertDialog
						shopalert.setTitle(getString(R.string.purchase_confirm));
						shopalert.setCancelable(false);
						shopalert.setShopType("houseitems");
						shopalert.setPrice(String.valueOf(price));
						shopalert.setMessage(name);
						shopalert.setIcon(name);		
						// Write vars to editor
						final SharedPreferences.Editor editor = settings.edit();
						// dbid and houseid are written to preferences before the dialog is shown;
						// houseid is rewritten with the value just read.
						editor.putString("dbid", DBID);
						editor.putString("houseid", houseid);
						editor.commit();
						// Purchase action (YES)
						shopalert.setPositiveButton(getString(R.string.button_buy),
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
											SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
											SharedPreferences.Editor editor = settings.edit();
											String nextslot = settings.getString("nextslot", "0");
											purchaseHouseItem();	
											// Reload User-Data
											getUserdata();
											// Read updated credits
											credits = settings.getString("credits", "0");
											// Float.valueOf needs numeric text; the "0" default
											// gives 0.0.
											creditsvalue = Float.valueOf(credits);
											// Display Credits
											TextView creditslabel  = (TextView)findViewById(R.id.creditlabel);
											creditslabel.setText("Your Credits: " + credits + " $");
											// Recall activity
											Intent run = new Intent(getApplicationContext(), TeamHouseShopActivity.class);
											run.putExtra("shoptype",shoptype);
											startActivity(run);
											finish();
											}
										});
								// Abort action (NO)
								shopalert.setNegativeButton(getString(R.string.button_abort),
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								    // Recall activity
									Intent run = new Intent(getApplicationContext(), TeamHouseShopActivity.class);
									run.putExtra("shoptype",shoptype);
									startActivity(run);
									finish();
								    }
									});
								// Only Display popup if Player have "enough" credits
								if(price<=creditsvalue){
									// Finally show alert
									shopalert.show();
								}
								else{
									// Display alert
									AlertDialog.Builder isufficency = new AlertDialog.Builder(this);
									isufficency.setTitle(getString(R.string.insufficency_title));
									isufficency.setCancelable(false);
									isufficency.setMessage(getString(R.string.insufficency_text));
									isufficency.setPositiveButton(getString(R.string.insufficency_button), new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int whichButton) {
									    	// Just dismiss and do nothing
									    	dialog.dismiss();
									    }
									});
									isufficency.show();
								}
	}
	else{ // Player already has a vault-entry
		AlertDialog.Builder alreadyhasX = new AlertDialog.Builder(this);
		alreadyhasX.setTitle(getString(R.string.shop_hasX_title));
		alreadyhasX.setCancelable(false);
		alreadyhasX.setMessage(getString(R.string.shop_hasX_text) + " " + name);
		alreadyhasX.setPositiveButton(getString(R.string.shop_hasX_button), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// Just dismiss and do nothing
		    	dialog.dismiss();
		    }
		});
		alreadyhasX.show();
	}
}
	
	// Query Shoptype etc. to get List of Shopitems
	private void creatListOfItems(){	
		// Parse Shopitems
		ParseHouseShopitems shopitemstask = new ParseHouseShopitems(this);
	    AsyncTask<String, Void, JSONArray> shopitemspase = shopitemstask.execute();
	    // Clear Old Items
	    TheseShopItems.clear();
		try {
			final JSONArray ArrayShopItems = shopitemspase.get();
			if(ArrayShopItems!=null){
				try {
					// Write the results into own shopitems
					for(int i = 0; i < ArrayShopItems.length();i++) {
						JSONObject jItem = ArrayShopItems.getJSONObject(i);
						// get item
						this.itemid = jItem.getString("id");
						this.itemname = jItem.getString("name");
						this.itemprice = jItem.getString("price");
						// Add Item to Vector
						TheseShopItems.add(new ShopItem(0, this.itemid, this.itemname, this.itemprice));
						}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else{
				// placeholder item
				TheseShopItems.add(new ShopItem(0, "0", "none", "0"));
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	
	// OVERLOADS

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		// Get UserID and personal data
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		userid = settings.getString("userid", "0");
		credits = settings.getString("credits", "0");
		vaultid = settings.getString("vaultid", "0");
		// Parse Credits
		creditsvalue = Float.valueOf(credits);
		// Reference on Elements
		TextView textfragment1  = (TextView)findViewById(R.id.textfragment1);
		TextView title  = (TextView)findViewById(R.id.shoptitel);
		TextView creditslabel  = (TextView)findViewById(R.id.creditlabel);
		// Get Ids of the house shop texts
		int titleRes = getResources().getIdentifier("shop_houseitems_title", "string", this.getPackageName());
		int textRes = getResources().getIdentifier("shop_houseitems_text", "string", this.getPackageName());
	    textfragment1.setText(getString(textRes));
	    title.setText(getString(titleRes));
	    // Display Credits
		creditslabel.setText("Your Credits: " + credits + " $");
	    
		// Get List of Items
		creatListOfItems();
	    // update adapter with vector
	    adapter.updateShopItems(TheseShopItems);   

	    // Quelle für adapter setzten
	    list = (ListView) findViewById(R.id.listView1);
	    list.setAdapter(adapter); // Setze ArrayAdapter auf Liste
	    // Listener bei Auswahl Item aus Liste
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view,
	          int position, long id) {
	        // Alertdialog bei Auswahl des Items
	    	// AlertDialog Items
	    	  Float price = Float.valueOf(adapter.getprice(position));
	    	  String name = adapter.getname(position);
	    	  // Run Alert Method
	    	  itemDialog(shoptype,adapter.getItemdbid(position),price,name);
	      }
	    });
	}
	
	// Quit Store streight to mainact
	public void onBackPressed() {
		// Back goes straight to MainActivity rather than to any earlier screen, then finishes this
		// activity.
		Intent run = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(run);
		this.onDestroy();
		finish();
	}
	
	// Quit Store streight to mainact
		public void leaveStoreClick(View v) {
			// Same exit path as the back button, used by the leave-store view click.
			Intent run = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(run);
			this.onDestroy();
			finish();
		}

}
