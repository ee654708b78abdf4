/*
 * Feeds ShopItem entries to the shop ListView and draws each row's name, its price followed by a
 * dollar sign, and an icon named after the item. updateShopItems keeps the list object it is given
 * rather than a copy. The getname, getprice and getItemdbid helpers let the click handler read the
 * entry at a tapped position.
 */
package com.dorsafen.assassin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class ShopItemAdapter extends BaseAdapter {
	private List<ShopItem> ShopItems = Collections.emptyList();
	private final Context context;
	public ShopItemAdapter(Context context) {
	this.context = context;
	}

	public void updateShopItems(List<ShopItem> TheseShopItems) {
	ShopItems = TheseShopItems;
	notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return ShopItems.size();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row only when the ListView offers no recycled view.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.list_storeitem, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.itemname);
		TextView price = (TextView) convertView.findViewById(R.id.itemcost);
		ImageView image = (ImageView) convertView.findViewById(R.id.iTwink);
		ShopItem shopItem = (ShopItem) getItem(position);
		String itemnamestring = shopItem.getitemname_();
		String itempricestring = shopItem.getprice_();
		name.setText(itemnamestring);
		price.setText(itempricestring + " $");
		String resname = "ic_item_" + itemnamestring;
		Integer resID;
	    Resources res = context.getResources();
	    try{
	    	// "Pistol Ammo" gives ic_item_pistol_ammo; when no such drawable exists, getIdentifier
	    	// returns 0, getDrawable(0) throws NotFoundException, and the catch falls back to
	    	// ic_item_empty.
	    	resID = res.getIdentifier(resname.toLowerCase().replace(" ", "_"), "drawable", context.getPackageName());
			image.setImageDrawable(context.getResources().getDrawable(resID));
	    }catch (Resources.NotFoundException e) {
	    	resID = res.getIdentifier("ic_item_empty", "drawable", context.getPackageName());
			image.setImageDrawable(context.getResources().getDrawable(resID));
	    }
		return convertView;
	}

	@Override
	public Object getItem(int position) {
	return ShopItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
	// The row id is the position itself.
	return position;
	}
	
	public String getname(int position) {
	return ShopItems.get(position).getitemname_();
	}
	
	public String getprice(int position) {
	return ShopItems.get(position).getprice_();
	}
	
	public String getItemdbid(int position) {
	return ShopItems.get(position).getitemdbid_();
	}
}
