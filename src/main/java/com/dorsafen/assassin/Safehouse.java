/*
 * Holds one safehouse's name, latitude, longitude and house id as strings, read back through
 * getters.
 */
package com.dorsafen.assassin;

/*
 * Diese Klasse ist eine einfache Klasse um die Adressen Safehouse einzulesen.
 */
public class Safehouse{

	private long id;
	private String name_;
	/**
	 * The coordinates stay as strings exactly as passed in, so callers must parse them before
	 * using them as numbers.
	 */
	private String lat_;
	private String lon_;
	private String id_;
	
	public Safehouse(String name, String lat, String lon, String houseid, String dbid){
		this.name_= name;
		this.lat_= lat;
		this.lon_=lon;
		this.id_=houseid;
	}
	
	public Safehouse(String name, String lat, String lon, String houseid){
		this.name_= name;
		this.lat_= lat;
		this.lon_=lon;
		this.id_=houseid;
	}
	
	public String getlat_(){
		return lat_;
	}
	
	public String getlon_(){
		return lon_;
	}
	
	public String getname_(){
		return name_;
	}
	
	public String getid_(){
		return id_;
	}
}
