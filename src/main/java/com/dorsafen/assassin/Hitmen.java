/*
 * Holds one named map marker with latitude, longitude and visibility kept as text; only name,
 * latitude and longitude have getters.
 */
package com.dorsafen.assassin;

public class Hitmen {

	private String name_;
	private String lat_;

	private String lon_;

	private String visible_;

	private long id;

	/**
	 * Both constructors store the same four values.
	 */
	public Hitmen(String name, String lat, String lon, String visible, String dbid) {
		name_=name;
        lat_=lat;
        lon_=lon;
        visible_=visible;

	}

	public Hitmen(String name, String lat, String lon, String visible) {
		name_=name;
        lat_=lat;
        lon_=lon;
        visible_=visible;
	}

	
	public String getlat_() {
        return lat_;
    }
	public String getlon_() {
        return lon_;
    }
	public String getname_() {
        return name_;
    }
	
	

}
