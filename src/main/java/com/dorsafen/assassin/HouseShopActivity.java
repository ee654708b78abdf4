/*
 * Lists house items fetched from the server, lets the player buy one through a confirmation
 * dialog, and keeps the credit label in step with the stored balance. onCreate reads stored user
 * values, blocks on creatListOfItems to fill the static TheseShopItems list, and binds it to a
 * ShopItemAdapter. A row click passes the row's database id, price and name to itemDialog. The buy
 * button starts the purchase, pulls fresh credits into preferences, and then restarts the activity
 * so the list and label are rebuilt. The shared preferences file is the state these steps pass
 * values through.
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

public class HouseShopActivity extends Activity {

	// Saved Data
	public static final String PREFS_NAME = "AssassinPreferences";

	// Preferences Data
	public String userid;
	/**
	 * Balance as the raw string kept in preferences; creditsvalue below is its parsed float, used
	 * for the affordability check in itemDialog.
	 */
	public String credits;
	public String vaultid;
	public String houseid;	

	public float creditsvalue;	
	public String itemid; 
	public String itemname; 
	public String itemprice; 

	/**
	 * Static, so it outlives any one instance; creatListOfItems clears it before refilling, so a
	 * restarted activity does not append duplicate rows.
	 */
	public static ArrayList<ShopItem> TheseShopItems = new ArrayList<ShopItem>();
	
	public String selected_name;	
	public String selected_clip;
	public String selected_holdhits;
	public String selected_range;
	public String selected_damage;				
	public String selected_price;	
	public String selected_protection;
	public String selected_healthinc;
	
	public String shoptype;
	
	public String slot1item = "empty";
	public String slot2item = "empty";
	public String slot3item = "empty";
	public String slot4item = "empty";
	
	public ListView list;
	/**
	 * Built at field initialization with this activity as context, before onCreate has run.
	 */
	public ShopItemAdapter adapter = new ShopItemAdapter(this);
	
	//receive user data and store the credits
	private void getUserdata(){

			// execute starts the task and get() blocks the calling thread until it returns, so the
			// credits below are written before getUserdata returns.
			AsyncTask<String, Void, JSONArray> task = new ParseUserdata_noset(this).execute();

			JSONArray ArrayUserdata;

			try {
				ArrayUserdata = task.get();

				if (ArrayUserdata!=null){
					
					try{

						// Each element overwrites credits and commits it, so with several elements
						// the last one wins; an empty array leaves the stored value as it was.
						for (int i = 0; i < ArrayUserdata.length(); i++) {

							JSONObject jUserDetails = ArrayUserdata.getJSONObject(i);
							
							credits = jUserDetails.getString("credits");
							
							SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("credits", credits);
							editor.commit();

						}

					} catch(JSONException e){e.printStackTrace();}

				}

			} catch (InterruptedException e) {
				// Interruption and task failure are only printed; credits and preferences keep
				// their previous values.
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

	}
	
	//receive purchase data
	private void purchaseHouseItem(){

		// The purchase task is started and its result is not read here.
		new ParseHousePurchase(this).execute();

	}
	
	//shopinfo box to buy the item
	private void itemDialog(final String current_shoptype, String DBID, Float price, String name){

		// Confirmation dialog for one item, shown only when no vault id is stored and the price is
		// within the balance; otherwise it shows one of two information dialogs.
		ShopAlertDialogBuilder shopalert = new ShopAlertDialogBuilder(this);
		
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        vaultid = settings.getString("vaultid", "0");
        houseid = settings.getString("houseid", "0");
		
		// A stored vaultid of "0", which is also the default when the key is absent, allows a
		// purchase; any other value leads to the already-owned dialog with the item name.
		if (vaultid.equals("0")){
		
			shopalert.setTitle(getString(R.string.purchase_confirm));
			shopalert.setCancelable(false);
			
			shopalert.setShopType("houseitems");
			shopalert.setPrice(String.valueOf(price));
			shopalert.setMessage(name);
			shopalert.setIcon(name);
	
			// The selected row's database id is saved as dbid, and houseid is written back as read
			// above, before the dialog is shown.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("dbid", DBID);
			editor.putString("houseid", houseid);
			editor.commit();

			shopalert.setPositiveButton(getString(R.string.button_buy),  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	
			        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	        		SharedPreferences.Editor editor = settings.edit();
	        		String nextslot = settings.getString("nextslot", "0");
										
					purchaseHouseItem();
					
					getUserdata();
	
					// Re-reads the credits that getUserdata has just committed, so the label shows
					// the balance after purchase; Float.valueOf throws NumberFormatException if
					// the stored string is not a number.
					credits = settings.getString("credits", "0");
					creditsvalue = Float.valueOf(credits);
	
					TextView creditslabel = (TextView) findViewById(R.id.creditlabel);
					creditslabel.setText("Your Credits: " + credits + " $");
										
					// Starting a fresh HouseShopActivity and finishing this one reloads the item
					// list from the server.
					Intent run=new Intent(getApplicationContext(),HouseShopActivity.class);
					run.putExtra("shoptype", shoptype);
					startActivity(run);
	
					finish();
					
				}
			});
	
			shopalert.setNegativeButton(getString(R.string.button_abort), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					Intent run=new Intent(getApplicationContext(),HouseShopActivity.class);
					run.putExtra("shoptype", shoptype);
					startActivity(run);
	
					finish();
					
				}
			});
	
			// Equal price and balance is allowed. Example: price 50.0 with creditsvalue 40.0 takes
			// the else branch and shows the insufficient-funds dialog.
			if (price<=creditsvalue) {
		
				shopalert.show();
		
			}
	
			else {
		
			    AlertDialog.Builder isufficency = new AlertDialog.Builder(this);
			    
				isufficency.setTitle(getString(R.string.insufficency_title));
				isufficency.setCancelable(false);
			    isufficency.setMessage(getString(R.string.insufficency_text));
			    isufficency.setPositiveButton(getString(R.string.insufficency_button), new DialogInterface.OnClickListener() {
	        	    public void onClick(DialogInterface dialog, int whichButton) {
	        	    	dialog.dismiss();
	        	    }
	        	});
	
			    isufficency.show();      
	
			}
		
		}
		
		else {
			
			AlertDialog.Builder alreadyhasX = new AlertDialog.Builder(this);
		    
			alreadyhasX.setTitle(getString(R.string.shop_hasX_title));
			alreadyhasX.setCancelable(false);
			alreadyhasX.setMessage(getString(R.string.shop_hasX_text) + " " + name);
			alreadyhasX.setPositiveButton(getString(R.string.shop_hasX_button), new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int whichButton) {
	    	    	dialog.dismiss();
	    	    }
	    	});

			alreadyhasX.show(); 
			
		}
		
	}

	//receive the items for the sopbox and set it in a list of items
	private void creatListOfItems(){

		// Blocks on the task's get() like getUserdata; the static list is cleared before any
		// result is read.
		AsyncTask<String, Void, JSONArray> task = new ParseHouseShopitems(this).execute();

		JSONArray ArrayShopItems;
		TheseShopItems.clear();
		
		try {
			
			ArrayShopItems = task.get();

			if (ArrayShopItems!=null){
				
				try{

					for (int i = 0; i < ArrayShopItems.length(); i++) {

						JSONObject jItem = ArrayShopItems.getJSONObject(i);

						itemid = jItem.getString("id");
						itemname = jItem.getString("name");
						itemprice = jItem.getString("price");

						// Prices stay strings here and are parsed per click; the first constructor
						// argument is 0 for every row.
						TheseShopItems.add(new ShopItem(0, itemid, itemname, itemprice));

					}

				} catch(JSONException e){e.printStackTrace();}

			}
			
			else {
				
				// A null result yields one placeholder row with id "0", name "none" and price "0".
				// A JSONException partway through keeps the rows added so far.
				TheseShopItems.add(new ShopItem(0, "0", "none", "0"));
				
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		     super.onCreate(savedInstanceState);
		     setContentView(R.layout.activity_shop);
		     getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			userid = settings.getString("userid", "0");
			credits = settings.getString("credits", "0");
			vaultid = settings.getString("vaultid", "0");
	
			// With no stored credits the default "0" gives 0.0, so every positive price fails the
			// affordability check.
			creditsvalue = Float.valueOf(credits);
	
			TextView textfragment1 = (TextView) findViewById(R.id.textfragment1);
			TextView title = (TextView) findViewById(R.id.shoptitel);
			TextView creditslabel = (TextView) findViewById(R.id.creditlabel);
	
			int titleRes;
			int textRes;
	
			// Resource ids are looked up by name at run time; getIdentifier returns 0 when the
			// name is missing, and getString then throws.
			titleRes = getResources().getIdentifier("shop_houseitems_title", "string", getPackageName());
			textRes = getResources().getIdentifier("shop_houseitems_text", "string", getPackageName());
	
			textfragment1.setText(getString(textRes));
			title.setText(getString(titleRes));
	
			creditslabel.setText("Your Credits: " + credits + " $");
	
			creatListOfItems();
			
			// The adapter is handed the static list itself.
			adapter.updateShopItems(TheseShopItems);
			
			list = (ListView) findViewById(R.id.listView1);     
			list.setAdapter(adapter);
			
			final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
			
					// The row's price string is parsed on each click and passed with the row's
					// database id and name.
					Float price = Float.valueOf(adapter.getprice(position));
	                String name = adapter.getname(position);
	                //get particular item in the shoplist for working with it
					itemDialog(shoptype, adapter.getItemdbid(position), price, name);
	
				}
			
			};
			
			list.setOnItemClickListener(listener);

	}

	//go back to main menu
	public void onBackPressed() {

		// Opens MainActivity and finishes this activity, so it does not stay on the back stack.
		Intent run=new Intent(getApplicationContext(),MainActivity.class);
		startActivity(run);
		onDestroy();

		finish();

	}

	/**
	 * Does the same as the back button: opens MainActivity and finishes this activity.
	 */
	public void leaveStoreClick(View v){

		Intent run=new Intent(getApplicationContext(),MainActivity.class);
		startActivity(run);
		onDestroy();

		finish();

	}

}
