/*
 * Builds an attack dialog with a custom title view and a message view holding four weapon slots,
 * each made of an icon, a label and a radio button. The constructor inflates both layouts, keeps
 * references to their views and wires each radio button to record its slot's label as the chosen
 * weapon. Callers then fill the slots through setItem1 to setItem4, which pick an icon by name and
 * reveal slots that hold a real weapon. The choice reaches the rest of the app only through the
 * "weapon" string in the AssassinPreferences store.
 */
package com.dorsafen.assassin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;


public class AttackAlertDialogBuilder extends AlertDialog.Builder{
	
	private TextView mTitle, mMessage, 
	item1label, 
	item2label,
	item3label,
	item4label;
	
	private RadioButton radio1, radio2, radio3, radio4;
	
	private ImageView mIcon, 
	itemview1, 
	itemview2, 
	itemview3, 
	itemview4;
	/**
	 * Kept for inflation, string comparison and preferences access, including from the click
	 * listeners after construction.
	 */
	private final Context mContext;
	/**
	 * Same preferences file name that ComposeMessageActivity declares, so both classes use one
	 * store.
	 */
	public static final String PREFS_NAME = "AssassinPreferences";
	
	/**
	 * Label of the last clicked slot; it starts as "none" and is written to preferences on each
	 * click.
	 */
	private String atackweapon="none";
	
	public AttackAlertDialogBuilder(Context context) {
    	
        super(context);
        mContext = context;
        // The custom title replaces the builder's default title area, so the setTitle and setIcon
        // overrides below write into mTitle and mIcon instead of calling the base class.
        View customTitle = View.inflate(mContext, R.layout.attack_dialog_title, null);
        mTitle = (TextView) customTitle.findViewById(R.id.alertTitle);
        mIcon = (ImageView) customTitle.findViewById(R.id.icon);
        
        
        setCustomTitle(customTitle);
        View customMessage = View.inflate(mContext, R.layout.attack_dialog_message, null);

        
        itemview1 = (ImageView) customMessage.findViewById(R.id.vItem1); 
        itemview2 = (ImageView) customMessage.findViewById(R.id.vItem2);
        itemview3 = (ImageView) customMessage.findViewById(R.id.vItem3);
        itemview4 = (ImageView) customMessage.findViewById(R.id.vItem4); 
        
        mMessage = (TextView) customMessage.findViewById(R.id.message);
        
        item1label = (TextView) customMessage.findViewById(R.id.item1name);
        item2label = (TextView) customMessage.findViewById(R.id.item2name);
        item3label = (TextView) customMessage.findViewById(R.id.item3name);
        item4label = (TextView) customMessage.findViewById(R.id.item4name);
        
        setView(customMessage);
        
        radio1 = (RadioButton) customMessage.findViewById(R.id.radioButton1);
        radio2 = (RadioButton) customMessage.findViewById(R.id.radioButton2);
        radio3 = (RadioButton) customMessage.findViewById(R.id.radioButton3);
        radio4 = (RadioButton) customMessage.findViewById(R.id.radioButton4);
        
        // A slot whose inflated label already equals the noweapon string starts disabled and
        // hidden. INVISIBLE keeps its space in the layout, and setItemN can reveal it later.
        if (item1label.getText().toString().equals(mContext.getString(R.string.noweapon))){
        	radio1.setEnabled(false);
        	itemview1.setVisibility(View.INVISIBLE);
        	item1label.setVisibility(View.INVISIBLE);
        	radio1.setVisibility(View.INVISIBLE);
        }      	
        if (item2label.getText().toString().equals(mContext.getString(R.string.noweapon))){
        	radio2.setEnabled(false);
        	itemview2.setVisibility(View.INVISIBLE);
        	item2label.setVisibility(View.INVISIBLE);
        	radio2.setVisibility(View.INVISIBLE);
        }
        if (item3label.getText().toString().equals(mContext.getString(R.string.noweapon))){
        	radio3.setEnabled(false);
        	itemview3.setVisibility(View.INVISIBLE);
        	item3label.setVisibility(View.INVISIBLE);
        	radio3.setVisibility(View.INVISIBLE);
        }	
        if (item4label.getText().toString().equals(mContext.getString(R.string.noweapon))){
        	radio4.setEnabled(false);
        	itemview4.setVisibility(View.INVISIBLE);
        	item4label.setVisibility(View.INVISIBLE);
        	radio4.setVisibility(View.INVISIBLE);
        }
        // Each listener stores its own label, clears the other three buttons by hand and saves the
        // choice at once with commit, which writes synchronously. The stored weapon therefore
        // matches the last click even if no dialog button is pressed.
        radio1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				atackweapon=item1label.getText().toString();
				radio2.setChecked(false);
				radio3.setChecked(false);
				radio4.setChecked(false);
				
				SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("weapon", atackweapon);
				// Commit the edits!
				editor.commit();	
			}
		});
        radio2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				atackweapon=item2label.getText().toString();
				radio1.setChecked(false);
				radio3.setChecked(false);
				radio4.setChecked(false);
				SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("weapon", atackweapon);
				// Commit the edits!
				editor.commit();	
			}
		});
        radio3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				atackweapon=item3label.getText().toString();
				radio1.setChecked(false);
				radio2.setChecked(false);
				radio4.setChecked(false);
				SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("weapon", atackweapon);
				// Commit the edits!
				editor.commit();
			}
		});
        radio4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				atackweapon=item4label.getText().toString();
				radio1.setChecked(false);
				radio2.setChecked(false);
				radio3.setChecked(false);
				SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("weapon", atackweapon);
				// Commit the edits!
				editor.commit();
			}
		});
	
	
    }
	
	/**
	 * Looks up "ic_item_" plus the given name among this package's drawables. For "big_rock" it
	 * tries ic_item_big_rock, and when getIdentifier returns 0 for no match it tries ic_item_empty
	 * instead, returning 0 if that is missing too. The mc argument only supplies the package name;
	 * resources come from a freshly inflated title view.
	 */
	public Integer getItemResource(Context mc, String iName){
    	 View customTitle = View.inflate(mContext, R.layout.attack_dialog_title, null);
    	 Integer res_id=0, returnid=0;
    	 String resname = "ic_item_" + iName;
    	 Resources res = customTitle.getResources();
    	 res_id = res.getIdentifier(resname, "drawable", mc.getPackageName());
    	 if (res_id!=0){
    		 returnid = res_id;
    	 }else{
    		 resname = "ic_item_empty";
    		 res = customTitle.getResources();
    		 returnid = res.getIdentifier(resname, "drawable", mc.getPackageName());
    	 }

    	 return returnid;
     }
	 /**
	  * The title and message setters write into the custom views and return this builder type, so
	  * chained calls can still reach the setItem methods.
	  */
	 @Override
	 public AttackAlertDialogBuilder setTitle(int textResId) {
        mTitle.setText(textResId);
        return this;
	 }

	 @Override
	 public AttackAlertDialogBuilder setTitle(CharSequence text) {
	        mTitle.setText(text);
	        return this;
	 }

	 @Override
	 public AttackAlertDialogBuilder setMessage(int textResId) {
	        mMessage.setText(textResId);
	        return this;
	 }

	 @Override
	 public AttackAlertDialogBuilder setMessage(CharSequence text) {
	        mMessage.setText(text);
	        return this;
	 }

	 /**
	  * The name is lower-cased with spaces turned into underscores to find its icon, so "Big Rock"
	  * becomes big_rock. Unlike the other slots, a real weapon here is also checked and saved to
	  * preferences as the default choice. This bypasses the click listener, so atackweapon is left
	  * unchanged.
	  */
	 public AttackAlertDialogBuilder setItem1(String item) {
		 final String prettyname = item.toLowerCase().replace(" ","_");
		 itemview1.setImageDrawable((mContext.getResources().getDrawable(getItemResource(mContext, prettyname))));
	     item1label.setText(item);
	     // For the noweapon string, only the label and icon change; visibility and enabled state
	     // stay as they were.
	     if (!item.equals(mContext.getString(R.string.noweapon))){
	    	 radio1.setEnabled(true);
	    	 radio1.setChecked(true);
	    	 itemview1.setVisibility(View.VISIBLE);
	         item1label.setVisibility(View.VISIBLE);
	         radio1.setVisibility(View.VISIBLE);
				
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("weapon", item);
			// Commit the edits!
			editor.commit();
	     
	     }
	     return this;
	 }
	 
	 /**
	  * Same as setItem1, but it neither checks the button nor saves the weapon. The stored choice
	  * changes only when the user clicks this slot.
	  */
	 public AttackAlertDialogBuilder setItem2(String item) {
		 final String prettyname = item.toLowerCase().replace(" ","_");
		 itemview2.setImageDrawable((mContext.getResources().getDrawable(getItemResource(mContext, prettyname))));
		 item2label.setText(item);
	     if (!item.equals(mContext.getString(R.string.noweapon))){
	    	 radio2.setEnabled(true);
	         itemview2.setVisibility(View.VISIBLE);
	         item2label.setVisibility(View.VISIBLE);
	         radio2.setVisibility(View.VISIBLE);
	     }

	     return this;
	 }
	 
	 /**
	  * Slot 3 counterpart of setItem2.
	  */
	 public AttackAlertDialogBuilder setItem3(String item) {
		 final String prettyname = item.toLowerCase().replace(" ","_");
		 itemview3.setImageDrawable((mContext.getResources().getDrawable(getItemResource(mContext, prettyname))));
	     item3label.setText(item);
	     if (!item.equals(mContext.getString(R.string.noweapon))){
	    	 radio3.setEnabled(true);
	         itemview3.setVisibility(View.VISIBLE);
	         item3label.setVisibility(View.VISIBLE);
	         radio3.setVisibility(View.VISIBLE);
	     }
	     return this;
	 }
	 
	 /**
	  * Slot 4 counterpart of setItem2.
	  */
	 public AttackAlertDialogBuilder setItem4(String item) {
		 final String prettyname = item.toLowerCase().replace(" ","_");
		 itemview4.setImageDrawable((mContext.getResources().getDrawable(getItemResource(mContext, prettyname))));
	     item4label.setText(item);
	     if (!item.equals(mContext.getString(R.string.noweapon))){
	    	 radio4.setEnabled(true);
	         itemview4.setVisibility(View.VISIBLE);
	         item4label.setVisibility(View.VISIBLE);
	         radio4.setVisibility(View.VISIBLE);
	     }
	     return this;
	 }


	 /**
	  * The icon setters target the custom title's ImageView, because setCustomTitle replaced the
	  * default icon area.
	  */
	 @Override
	 public AttackAlertDialogBuilder setIcon(int drawableResId) {
	        mIcon.setImageResource(drawableResId);
	        return this;
	 }

	 @Override
	 public AttackAlertDialogBuilder setIcon(Drawable icon) {
	        mIcon.setImageDrawable(icon);
	        return this;
	 }
	 public void addListenerOnRadioButton() {
		 View.inflate(mContext, R.layout.attack_dialog_message, null);
	 }
}
