/*
 * Plain holder for one shop list entry: price, name and database id as strings, plus an int id
 * that both callers in ShopActivity set to 0.
 */
package com.dorsafen.assassin;

public class ShopItem {
	private String itemprice_;
	private String itemname_;
	private String itemid_;
	private int id;

	public ShopItem(int id, String dbid, String name, String price) {
		itemprice_ = price;
		itemname_ = name;
		itemid_ = dbid;
		this.id = id;
	}

	public String getprice_() {
		return itemprice_;
	}

	public String getitemname_() {
		return itemname_;
	}
	
	public String getitemdbid_() {
		return itemid_;
	}

	public Integer getitemid_() {
		return id;
	}
	
}
