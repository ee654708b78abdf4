package com.dorsafen.assassin;

public class validWeapon{

		private String name_;
		private long   id;
		
		public validWeapon(String name){
			name_ = name;
		}
		
		public String getname_(){
			return name_;
		}
		
	}
