/*
 * Builds the purchase confirmation dialog with a custom title (text plus item icon) and a custom
 * message view holding four label and value rows. The constructor inflates both views once and
 * keeps their TextViews; the setters fill them and return this, so ShopActivity can chain calls
 * before show(). The value views are reused by shop type: the first row shows damage or
 * protection, the third clip size or held hits, and the fourth range or health refill, with
 * setShopType loading the matching labels.
 */
package com.dorsafen.assassin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ShopAlertDialogBuilder extends AlertDialog.Builder {
    private final Context mContext;
    private TextView mTitle;
    private TextView mMessage,mDamage,mPrice,mprotect_ammo,mRange,lDamage,lPrice,lprotect_ammo,lRange;
    private ImageView mIcon;
    /**
     * Maps an item name that is already lowercased and underscored to a drawable id: "ic_item_"
     * plus the name, or ic_item_empty when getIdentifier returns 0 for it. The inflated view is
     * used only to reach Resources.
     */
    public Integer getItemResource(Context ct, String itemname) { 
        View customTitle = View.inflate(mContext, R.layout.alert_dialog_title, null);
        Integer weaponid = 0,returnid = 0; 
        String weaponpictname = "ic_item_"+itemname;
        Resources res = customTitle.getResources();
        weaponid = res.getIdentifier(weaponpictname, "drawable", ct.getPackageName());
        if(weaponid != 0){
        	returnid = weaponid;
        }else{
        	weaponpictname = "ic_item_empty";
	    	res = customTitle.getResources();
			returnid = res.getIdentifier(weaponpictname, "drawable", ct.getPackageName());
	    	}
	    	return returnid; 
    }
    public ShopAlertDialogBuilder(Context context) {
                super(context);

                mContext = context;
                View customTitle = View.inflate(mContext, R.layout.alert_dialog_title, null);
                mTitle = (TextView) customTitle.findViewById(R.id.alertTitle);
                mIcon = (ImageView) customTitle.findViewById(R.id.icon);
                setCustomTitle(customTitle);
                View customMessage = View.inflate(mContext, R.layout.shop_dialog_message, null);
                mMessage = (TextView) customMessage.findViewById(R.id.message);
                mDamage = (TextView) customMessage.findViewById(R.id.tName);
                mPrice = (TextView) customMessage.findViewById(R.id.tPrice);
                mprotect_ammo = (TextView) customMessage.findViewById(R.id.tProtect);
                mRange = (TextView) customMessage.findViewById(R.id.tRange);
                lDamage = (TextView) customMessage.findViewById(R.id.lName);
                lPrice = (TextView) customMessage.findViewById(R.id.lPrice);
                lprotect_ammo = (TextView) customMessage.findViewById(R.id.lProtect);
                lRange = (TextView) customMessage.findViewById(R.id.lRange);
                setView(customMessage);
    }

    /**
     * The title and message overrides write into the custom views instead of the builder's own
     * title and message.
     */
    @Override
    public ShopAlertDialogBuilder setTitle(int textResId) {
                mTitle.setText(textResId);

                return this;
    }

    @Override
    public ShopAlertDialogBuilder setTitle(CharSequence text) {
                mTitle.setText(text);

                return this;
    }

    @Override
    public ShopAlertDialogBuilder setMessage(int textResId) {
                mMessage.setText(textResId);

                return this;
    }

    @Override
    public ShopAlertDialogBuilder setMessage(CharSequence text) {
                mMessage.setText(text);

                return this;
    }
    
    /**
     * Labels resolve as shop_<shoptype>_l1 to _l4, so weapons uses shop_weapons_l1 to
     * shop_weapons_l4; the newly inflated view only supplies Resources, and the TextViews written
     * are the ones found in the constructor.
     */
    public ShopAlertDialogBuilder setShopType(String shoptype) {
    	 View customMessage = View.inflate(mContext, R.layout.shop_dialog_message, null);
    	String label1string = "shop_"+shoptype+"_l1";
		String label2string = "shop_"+shoptype+"_l2";
		String label3string = "shop_"+shoptype+"_l3";
		String label4string = "shop_"+shoptype+"_l4";
		int damageRes = customMessage.getResources().getIdentifier(label1string, "string",mContext.getPackageName());
		int priceRes = customMessage.getResources().getIdentifier(label2string, "string",mContext.getPackageName());
		int protectRes = customMessage.getResources().getIdentifier(label3string, "string",mContext.getPackageName());
		int rangeRes = customMessage.getResources().getIdentifier(label4string, "string",mContext.getPackageName());
		lDamage.setText(mContext.getString(damageRes));
		lPrice.setText(mContext.getString(priceRes));
		lprotect_ammo.setText(mContext.getString(protectRes));
		lRange.setText(mContext.getString(rangeRes));

                return this;
    }
    
    public ShopAlertDialogBuilder setPrice(String price) {
    	mPrice.setText(price + " $");

        return this;
    }
    
    public ShopAlertDialogBuilder setDamage(String damage) {
    	mDamage.setText(damage);

        return this;
    }
    
    public ShopAlertDialogBuilder setProtect(String protection) {
    	// Protection goes into the damage value view, shown as a percentage.
    	mDamage.setText(protection + " %");

        return this;
    }
    
    public ShopAlertDialogBuilder setAmmo(String ammo) {
    	// A clip size of "0" is shown as "unlimited".
    	if(ammo.equals("0")){
    		mprotect_ammo.setText("unlimited");
    	}else{
    		mprotect_ammo.setText(ammo);
    	}

        return this;
    }
    
    public ShopAlertDialogBuilder setRange(String range) {
    	mRange.setText(range + " Meters");

        return this;
    }
    
    /**
     * Held hits and health refill reuse the clip and range value views.
     */
    public ShopAlertDialogBuilder setHoldHits(String hits) {
    	mprotect_ammo.setText(hits);

        return this;
    }
    public ShopAlertDialogBuilder setHealthinc(String healthinc) {
    	mRange.setText(healthinc);

        return this;
    }
    
    /**
     * Hides every detail value and label except the price row, leaving the message, price and icon
     * for an ammo refill.
     */
    public ShopAlertDialogBuilder setAmmoRefill(Boolean value) {
    	mRange.setVisibility(View.INVISIBLE);
    	mDamage.setVisibility(View.INVISIBLE);
    	mprotect_ammo.setVisibility(View.INVISIBLE);
    	mRange.setVisibility(View.INVISIBLE);
    	lDamage.setVisibility(View.INVISIBLE);
    	lprotect_ammo.setVisibility(View.INVISIBLE);
    	lRange.setVisibility(View.INVISIBLE);

        return this;
    }
    
    
    
    public ShopAlertDialogBuilder setIcon(String weapon) {
    	
                // Turns the display name into a resource key: "Combat Knife" becomes combat_knife,
                // which getItemResource resolves.
                mIcon.setImageDrawable(mContext.getResources().getDrawable(getItemResource(mContext,weapon.toLowerCase().replace(" ", "_"))));

                return this;
    }

    @Override
    public ShopAlertDialogBuilder setIcon(Drawable icon) {
                mIcon.setImageDrawable(icon);

                return this;
    }
}
