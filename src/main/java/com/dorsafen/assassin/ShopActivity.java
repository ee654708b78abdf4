/*
 * Runs the shop screen for one shop type, which arrives as the "shoptype" extra of the launching
 * Intent. onCreate lists the items returned by ParseShopitems, and tapping a row calls itemDialog,
 * which checks the inventory slots and credits, loads the item's details into the selected_*
 * fields and shows a ShopAlertDialogBuilder. State is shared through the AssassinPreferences
 * SharedPreferences: slots, credits, userid and the pending dbid, nextslot and shoptype are
 * written and read there. Each lookup starts an AsyncTask and then waits on get(), so the calling
 * thread waits for its result. After Buy or Abort the activity relaunches itself with the same
 * shop type and finishes, which rebuilds the list and the credit label.
 */
package com.dorsafen.assassin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends Activity {
	public static final String PREFS_NAME = "AssassinPreferences";
	/**
	 * Static, so it outlives each activity instance; creatListOfItems clears and refills it, and
	 * the adapter is handed this same list object.
	 */
	public static ArrayList<ShopItem> TheseShopItems= new ArrayList<ShopItem>();
	/**
	 * The selected_* fields hold the last element parsed by getWeaponDetails or getItemDetails and
	 * are read later by itemDialog and its Buy handler; the slot fields start as "empty" and are
	 * then overwritten from preferences, where a missing slot reads as "none".
	 */
	public String itemprice,itemname,itemid,shoptype,slot1item = "empty",slot2item = "empty",slot3item = "empty",slot4item = "empty",userid,credits,selected_damage,selected_price,selected_range,selected_clip,selected_name,selected_protection,selected_holdhits,selected_healthinc;
	public ShopItemAdapter adapter = new ShopItemAdapter(this);
	public ListView list;
	/**
	 * Numeric form of credits, parsed in onCreate; itemDialog compares the tapped price against
	 * it.
	 */
	public float creditsvalue;

	/**
	 * Waits for ParseUserdata_noset and writes each element's "credits" into preferences, so with
	 * several elements the last one wins; on a null result, a JSON error or an interrupted wait,
	 * the stored credits keep their old value.
	 */
	private void getUserdata(){
		AsyncTask<String, Void, JSONArray> temp;
		temp = new ParseUserdata_noset(ShopActivity.this).execute();
		JSONArray ArrayUserdata;
		try {
		    ArrayUserdata = temp.get();
		    if (ArrayUserdata != null) {
		        JSONObject jUserDetails;
		        try {
		        	for (int i = 0; i < ArrayUserdata.length(); i++) {
		                // Get the i'th one
		        		jUserDetails = ArrayUserdata.getJSONObject(i);
		        		credits = jUserDetails.getString("credits");
		        		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		                SharedPreferences.Editor editor = settings.edit();
		                editor.putString("credits", credits); 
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
	
	/**
	 * Starts ParsePurchase and returns without waiting for its result.
	 */
	private void purchaseItem(){
		new ParsePurchase(ShopActivity.this).execute();
	}
	
	private void purchaseAmmo(){
		selected_name.split(" ");
		new ParseAmmoPurchase(ShopActivity.this).execute();
	}
	
	/**
	 * Waits for ParseWeaponselection and copies damage, price, clip_size, range_m and name into
	 * the selected_* fields; each array element overwrites the previous one, and on null or
	 * failure the fields keep whatever an earlier lookup left.
	 */
	private void getWeaponDetails(){
		AsyncTask<String, Void, JSONArray> temp;
		temp = new ParseWeaponselection(ShopActivity.this).execute();
		JSONArray ArrayWeaponDetails;
		try {
		    ArrayWeaponDetails = temp.get();
		    if (ArrayWeaponDetails != null) {
		        JSONObject jWeapondetails;
		        try {
		        	for (int i = 0; i < ArrayWeaponDetails.length(); i++) {
		                // Get the i'th one
		        		jWeapondetails = ArrayWeaponDetails.getJSONObject(i);
		        		selected_damage = jWeapondetails.getString("damage");
		        		selected_price = jWeapondetails.getString("price");
		        		selected_clip = jWeapondetails.getString("clip_size");
		        		selected_range = jWeapondetails.getString("range_m");
		        		selected_name = jWeapondetails.getString("name");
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
	
	/**
	 * Same pattern as getWeaponDetails, but for ParseItemselection, filling protection, price,
	 * holds_hits, health_refill and name.
	 */
	private void getItemDetails(){
		AsyncTask<String, Void, JSONArray> temp;
		temp = new ParseItemselection(ShopActivity.this).execute();
		JSONArray ArrayItemDetails;
		try {
		    ArrayItemDetails = temp.get();
		    if (ArrayItemDetails != null) {
		        JSONObject jItemdetails;
		        try {
		        	for (int i = 0; i < ArrayItemDetails.length(); i++) {
		                // Get the i'th one
		        		jItemdetails = ArrayItemDetails.getJSONObject(i);
		        		selected_protection = jItemdetails.getString("protection");
		        		selected_price = jItemdetails.getString("price");
		        		selected_holdhits = jItemdetails.getString("holds_hits");
		        		selected_healthinc = jItemdetails.getString("health_refill");
		        		selected_name = jItemdetails.getString("name");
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
	
	/**
	 * A purchase may go ahead when the name's second space-separated word is "Ammo" or at least
	 * one of the four slots is free ("none" or "empty"); otherwise the no-slot dialog appears. The
	 * confirm dialog is then shown only if price is at most creditsvalue, so a price of 150 with
	 * 100 credits shows the insufficient-credits dialog instead.
	 */
	private void itemDialog(final String current_shoptype,final String DBID,Float price,String name){
		final ShopAlertDialogBuilder shopalert = new ShopAlertDialogBuilder(this);
		String nextslot = "0";
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		slot1item = settings.getString("slot1item","none");
		slot2item = settings.getString("slot2item","none");
		slot3item = settings.getString("slot3item","none");
		slot4item = settings.getString("slot4item","none");
		// For "Pistol Ammo" secondelement becomes "Ammo"; a single-word name leaves it empty.
		String[] namesplit = name.split(" ");
		String secondelement = "";
		if(namesplit.length > 1){
			secondelement = namesplit[1];
		}
		if(secondelement.equals("Ammo") || slot1item.equals("none") || slot2item.equals("none") || slot3item.equals("none") || slot4item.equals("none") || slot1item.equals("empty") || slot2item.equals("empty") || slot3item.equals("empty") || slot4item.equals("empty")){
			//getting next free slot
			if(slot4item.equals("none") || slot4item.equals("empty")){
				nextslot = "4";
			}
			if(slot3item.equals("none") || slot3item.equals("empty")){
				nextslot = "3";
			}
			if(slot2item.equals("none") || slot2item.equals("empty")){
				nextslot = "2";
			}
			if(slot1item.equals("none") || slot1item.equals("empty")){
				nextslot = "1";
			}
			//Confirm Alertbox
			shopalert.setTitle(getString(R.string.purchase_confirm));
			shopalert.setCancelable(false);
			shopalert.setShopType(current_shoptype);
			// Committed before the detail lookups run; for ammo, nextslot is stored as "0" so the
			// Buy handler fills no slot.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("dbid", DBID); 
			editor.putString("nextslot", secondelement.equals("Ammo") ? "0" : nextslot);
			editor.putString("shoptype", current_shoptype);
			editor.commit();
			// Weapons show damage, clip and range; other shop types use item details, and ammo
			// hides everything but the price through setAmmoRefill.
			if(current_shoptype.equals("weapons")){
				getWeaponDetails();
				shopalert.setMessage(getString(R.string.itemconfirm) + " " + selected_name);
				shopalert.setDamage(selected_damage);
				shopalert.setPrice(selected_price);
				shopalert.setAmmo(selected_clip);
				shopalert.setRange(selected_range);
				shopalert.setIcon(selected_name);
			}else{
				if(secondelement.equals("Ammo")){
					getItemDetails();
					shopalert.setMessage(getString(R.string.itemconfirm) + " " + selected_name);
					shopalert.setPrice(selected_price);
					shopalert.setIcon(selected_name);
					// Replaces the confirm message set just above with the ammo text.
					shopalert.setMessage(getString(R.string.shop_ammotext));
					shopalert.setAmmoRefill(true);
				}else{
					getItemDetails();
					shopalert.setMessage(getString(R.string.itemconfirm) + " " + selected_name);
					shopalert.setProtect(selected_protection);
					shopalert.setPrice(selected_price);
					shopalert.setHoldHits(selected_holdhits);
					shopalert.setHealthinc(selected_healthinc);
					shopalert.setIcon(selected_name);
				}
			}
			shopalert.setPositiveButton(getString(R.string.button_buy),
		            new DialogInterface.OnClickListener() {
		                // Reads nextslot back from preferences rather than using the local
		                // variable; any value other than "1" to "4" maps to 0 and writes no slot.
		                public void onClick(DialogInterface dialog, int whichButton) {
		        
							SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							String nextslot = settings.getString("nextslot","0");
							Integer nextslotint = 0;
							
							if(nextslot.equals("1")){
								nextslotint = 1;
							}
							
							if(nextslot.equals("2")){
								nextslotint = 2;
							}
							
							if(nextslot.equals("3")){
								nextslotint = 3;
							}
							
							if(nextslot.equals("4")){
								nextslotint = 4;
							}
							
							switch (nextslotint) {
							case 1:
								editor.putString("slot1item", selected_name); 
								editor.commit();
								break;
							case 2:
								editor.putString("slot2item", selected_name); 
								break;
							case 3:
								editor.putString("slot3item", selected_name); 
								break;
							case 4:
								editor.putString("slot4item", selected_name); 
								break;
							default:
								break;
							}
							editor.commit();
							// Ammo detection here uses selected_name from the detail lookup, not
							// the tapped list name.
							String[] namesplit = selected_name.split(" ");
							String secondelement = "";
							if(namesplit.length > 1){
								secondelement = namesplit[1];
							}
							if(secondelement.equals("Ammo")){
								editor.putString("ammotype", selected_name);
								editor.commit();
								purchaseAmmo();
							}else{
								purchaseItem();
							}
							// Waits for fresh credits, redraws the label, then relaunches this
							// activity with the same shoptype so the list is rebuilt.
							getUserdata();
							credits = settings.getString("credits","0");
							creditsvalue = Float.valueOf(credits);
							TextView creditslabel = (TextView) findViewById(R.id.creditlabel);
							creditslabel.setText("Your Credits: " + credits + " $");
							Intent run = new Intent(getApplicationContext(), ShopActivity.class);
							run.putExtra("shoptype",shoptype);
							startActivity(run);
							finish();
		                }
		            }
		    );
		shopalert.setNegativeButton(getString(R.string.button_abort),
		            new DialogInterface.OnClickListener() {
		                // Abort relaunches the shop rather than only dismissing the dialog.
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	Intent run = new Intent(getApplicationContext(), ShopActivity.class);
							run.putExtra("shoptype",shoptype);
							startActivity(run);
							finish();
		                }
		            }
		);
		if(price <= creditsvalue){
			shopalert.show();
		}else{
			AlertDialog.Builder isufficency = new AlertDialog.Builder(this);
			isufficency.setTitle(getString(R.string.insufficency_title));
			isufficency.setCancelable(false);
			isufficency.setMessage(getString(R.string.insufficency_text));
			isufficency.setPositiveButton(getString(R.string.insufficency_button),
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                		dialog.dismiss();
		                }
		            }
		        );
			isufficency.show();
		}
		}else{
			AlertDialog.Builder noslot = new AlertDialog.Builder(this);
			noslot.setTitle(getString(R.string.noslot_title));
			noslot.setCancelable(false);
			noslot.setMessage(getString(R.string.noslot_text));
			noslot.setPositiveButton(getString(R.string.noslot_button),
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                		dialog.dismiss();
		                }
		            }
		        );
			noslot.show();
		}
		
		
	}
	
	/**
	 * Fills TheseShopItems from ParseShopitems while waiting on get(). The list is cleared before
	 * the wait; a null result yields one placeholder item named "none" priced "0", and a JSON
	 * error keeps only the items parsed before it.
	 */
	private void creatListOfItems(){
		AsyncTask<String, Void, JSONArray> temp;
		temp = new ParseShopitems(ShopActivity.this).execute();
		TheseShopItems.clear();
		JSONArray ArrayShopItems;
		try {
		    ArrayShopItems = temp.get();
		    if (ArrayShopItems != null) {
		        JSONObject jItem;
		        try {
		        	for (int i = 0; i < ArrayShopItems.length(); i++) {
		                // Get the i'th one
		        		jItem = ArrayShopItems.getJSONObject(i);
		        		itemid = jItem.getString("id");
		        		itemname = jItem.getString("name");
		        		itemprice = jItem.getString("price");
		        		// Every item gets id 0; the database id is passed as the dbid argument.
		        		TheseShopItems.add(new ShopItem(0, itemid, itemname, itemprice));	
		        	}
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
		    }else{
		    	TheseShopItems.add(new ShopItem(0, "0", "none", "0"));	
		    }
		} catch (InterruptedException e) {
		    e.printStackTrace();
		} catch (ExecutionException e) {
		    e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Reports activity start and stop to the Google Analytics instance.
	 */
	@Override
	public void onStart() {
	  super.onStart();
	  GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Bundle extras = getIntent().getExtras();
		((TrackerActivity) getApplication()).getTracker(TrackerActivity.TrackerName.APP_TRACKER);
		if (extras != null) {
			shoptype = extras.getString("shoptype");
		}
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("shoptype", shoptype);
		editor.commit();
		slot1item = settings.getString("slot1item","none");
		slot2item = settings.getString("slot2item","none");
		slot3item = settings.getString("slot3item","none");
		slot4item = settings.getString("slot4item","none");
		userid = settings.getString("userid","0");
		credits = settings.getString("credits","0");
		// Parses the stored credits string; the default "0" gives 0.0.
		creditsvalue = Float.valueOf(credits);
		TextView textfragment1 = (TextView) findViewById(R.id.textfragment1);
		TextView title = (TextView) findViewById(R.id.shoptitel);
		TextView creditslabel = (TextView) findViewById(R.id.creditlabel);
		// Resource names are built from shoptype, so "weapons" gives shop_weapons_title and
		// shop_weapons_text, which are then resolved by getIdentifier.
		String titlestring = "shop_"+shoptype+"_title";
		String textstring = "shop_"+shoptype+"_text";
		int titleRes = getResources().getIdentifier(titlestring, "string",getPackageName());
		int textRes = getResources().getIdentifier(textstring, "string",getPackageName());
		textfragment1.setText(getString(textRes));
		title.setText(getString(titleRes));
		creditslabel.setText("Your Credits: " + credits + " $");
		// Waits until the item list is fetched; the adapter is then given the static list itself.
		creatListOfItems();
		adapter.updateShopItems(TheseShopItems);
        list = (ListView)findViewById(R.id.listView1);
        list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?>a, View v, int position, long id){
				// Price, name and database id come from the adapter's list at the tapped position,
				// and the price string must parse as a float.
				Float price = Float.valueOf(adapter.getprice(position));
				String name = adapter.getname(position);
				String DBID = adapter.getItemdbid(position);
				itemDialog(shoptype,DBID,price,name);
			}
		});
	}
	
	@Override
    public void onBackPressed() {
    	// Back and the leave button both start MainActivity and finish this activity.
    	Intent run = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(run);
		onDestroy();
		finish();
    }
	
	public void leaveStoreClick(View v){
		Intent run = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(run);
		onDestroy();
		finish();
	}


}
