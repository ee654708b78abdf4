/*
 * Builds an AlertDialog that shows a player profile: a custom title with text and icon, and a body
 * with message, level, health, kills, deaths and four item slots. The constructor inflates both
 * layouts, installs them with setCustomTitle and setView, and keeps references to their views. The
 * overridden setTitle, setMessage and setIcon therefore write into these custom views instead of
 * the standard dialog parts. The added setters fill the profile fields, and getItemResource picks
 * each slot's background drawable by name. Every setter returns this so calls can be chained.
 */
package com.dorsafen.assassin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View references are only valid after the constructor has run, and every setter depends on them.
 */
public class ProfileAlertDialogBuilder extends AlertDialog.Builder {

    private final Context mContext;
    private TextView mTitle, mMessage, mlevel, mhealth, mkills, mdeath;
    private ImageView mIcon;
    private TextView itemview1, itemview2, itemview3, itemview4;

    // Liefert die Drawable-ID zum Item, oder "ic_item_empty" falls es keine gibt
    public Integer getItemResource(Context context, String item) {
		// A title layout is inflated only to reach a Resources object; the view itself is not
		// shown.
		View ownerView = View.inflate(mContext, R.layout.alert_dialog_title, null);
		
		Integer drawableID = 0;
		// The drawable name is derived from the item, e.g. item "sword" gives "ic_item_sword".
		String resname = "ic_item_"+item;
		Resources resources = ownerView.getResources();
			


		// getIdentifier returns 0 when no drawable with that name exists in this app's package.
		drawableID = resources.getIdentifier(resname, "drawable", context.getPackageName());
		// Unknown items fall back to the "ic_item_empty" drawable; if that is missing too, 0 is
		// returned.
		if(drawableID == 0) {
			resname = "ic_item_empty";
			resources = ownerView.getResources();
			drawableID = resources.getIdentifier(resname, "drawable", context.getPackageName());
		}
		return drawableID;

	} 
    public ProfileAlertDialogBuilder(Context context) {
        super(context);
        mContext = context;

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view1 = View.inflate(mContext, R.layout.alert_dialog_title, null);
        mTitle = (TextView) view1.findViewById(R.id.alertTitle);
        mIcon = (ImageView) view1.findViewById(R.id.icon);
        // Replacing the default title area is why setTitle and setIcon must be overridden to reach
        // mTitle and mIcon.
        this.setCustomTitle(view1);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = View.inflate(mContext, R.layout.alert_dialog_message, null);
        mMessage = (TextView) view.findViewById(R.id.message);
        mlevel = (TextView) view.findViewById(R.id.tLevel);
        mhealth = (TextView) view.findViewById(R.id.tHealth);
        mkills = (TextView) view.findViewById(R.id.tKills);
        mdeath = (TextView) view.findViewById(R.id.tDeath);
        
        itemview1 = (TextView) view.findViewById(R.id.vItem1);
        itemview2 = (TextView) view.findViewById(R.id.vItem2);
        itemview3 = (TextView) view.findViewById(R.id.vItem3);
        itemview4 = (TextView) view.findViewById(R.id.vItem4);
        

        // The message layout replaces the standard body, so setMessage is also redirected to the
        // custom view.
        this.setView(view);
    }

    /**
     * Returning the subclass type lets a chain continue with setLevel, setKills and the other
     * added setters.
     */
    @Override
    public ProfileAlertDialogBuilder setTitle(int textResId) {
        mTitle.setText(textResId);
        return this;
    }


    @Override
    public ProfileAlertDialogBuilder setTitle(CharSequence text) {
        mTitle.setText(text);
        return this;
    }
    
    @Override
    public ProfileAlertDialogBuilder setMessage(int textResId) {
        mMessage.setText(textResId);
        return this;
    }

    @Override
    public ProfileAlertDialogBuilder setMessage(CharSequence text) {
        mMessage.setText(text);
        return this;
    }
    
    public ProfileAlertDialogBuilder setLevel(int textResId) {
    	mlevel.setText(textResId);
        return this;
    }

    public ProfileAlertDialogBuilder setLevel(CharSequence text) {
        mlevel.setText(text);
        return this;
    }
    
    public ProfileAlertDialogBuilder setHealth(int textResId) {
    	mhealth.setText(textResId);
        return this;
    }

    public ProfileAlertDialogBuilder setHealth(CharSequence text) {
        mhealth.setText(text);
        return this;
    }
    
    public ProfileAlertDialogBuilder setKills(int textResId) {
    	mkills.setText(textResId);
        return this;
    }

    public ProfileAlertDialogBuilder setKills(CharSequence text) {
        mkills.setText(text);
        return this;
    }

    public ProfileAlertDialogBuilder setDeath(int textResId) {
    	mdeath.setText(textResId);
        return this;
    }

    public ProfileAlertDialogBuilder setDeath(CharSequence text) {
        mdeath.setText(text);
        return this;
    }
    
    /**
     * The Boolean is unboxed for each setClickable call, so passing null throws a
     * NullPointerException.
     */
    public ProfileAlertDialogBuilder setItemsClickable(Boolean clickable) {
        itemview1.setClickable(clickable);
        itemview2.setClickable(clickable);
        itemview3.setClickable(clickable);
        itemview4.setClickable(clickable);
        return this;
    }
    
    /**
     * The slot shows "cur/max", e.g. cur "3" and max "5" give "3/5"; if either is empty it shows
     * "~". The background comes from getItemResource, so unknown items show the empty-item
     * drawable.
     */
    public ProfileAlertDialogBuilder setItem1(String item, String cur, String max) {
    	itemview1.setBackgroundDrawable(mContext.getResources().getDrawable(getItemResource(mContext, item)));
    	if(cur.equals("") || max.equals("")) {
    		itemview1.setText("~");
    	} else {
    		itemview1.setText(cur+"/"+max);
    	}
    	
        return this;
    }

    /**
     * Same behaviour as setItem1, applied to the second item slot.
     */
    public ProfileAlertDialogBuilder setItem2(String item, String cur, String max) {
    	itemview2.setBackgroundDrawable(mContext.getResources().getDrawable(getItemResource(mContext, item)));
    	if(cur.equals("") || max.equals("")) {
    		itemview2.setText("~");
    	} else {
    		itemview2.setText(cur+"/"+max);
    	}
        return this;
    }
    
    public ProfileAlertDialogBuilder setItem3(String item, String cur, String max) {
    	itemview3.setBackgroundDrawable(mContext.getResources().getDrawable(getItemResource(mContext, item)));
    	if(cur.equals("") || max.equals("")) {
    		itemview3.setText("~");
    	} else {
    		itemview3.setText(cur+"/"+max);
    	}
        return this;
    }
    
    public ProfileAlertDialogBuilder setItem4(String item, String cur, String max) {
    	itemview4.setBackgroundDrawable(mContext.getResources().getDrawable(getItemResource(mContext, item)));
    	if(cur.equals("") || max.equals("")) {
    		itemview4.setText("~");
    	} else {
    		itemview4.setText(cur+"/"+max);
    	}
        return this;
    }


    /**
     * Sets the icon in the custom title, because the standard icon area is no longer shown.
     */
    @Override
    public ProfileAlertDialogBuilder setIcon(int drawableResId) {
        mIcon.setImageResource(drawableResId);
        return this;
    }


    @Override
    public ProfileAlertDialogBuilder setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }
}
