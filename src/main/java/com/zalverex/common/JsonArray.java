/*
 * Holds a list of Json objects and builds it from an array or from a keyed field of a Json. It
 * renders the list as bracketed, comma-separated text and removes or updates elements whose
 * integer field matches a value.
 */
package com.zalverex.common;

import java.util.ArrayList;

public class JsonArray extends ArrayList<Json> {
	
	/**
	 * Null or empty input gives a new empty list, not null.
	 */
	public static JsonArray parse(Json [] jsons){
		JsonArray	arr = new JsonArray();
		
		if(jsons==null || jsons.length==0)
			return arr;
		for (Json json : jsons)
			arr.add(json);
		return arr;
		
	}
	public static JsonArray parse(Json json, String key){
		if(json == null) return new JsonArray();
		return parse(json.jarr(key));
	}
	/**
	 * Joins each element's text with commas, so elements a and b give "[a,b]" and an empty list
	 * gives "[]".
	 */
	public String to_str(){
		String ret = "";
		for (int i=0; i<size(); i++) {
			if (i>0) ret += ",";
			Json json = get(i); 
			ret += json;
		}
		return "["+ret+"]";
	}
	public String to_str(Json json, String name){
		String str = ""+json;
		// Drops the last character of json's text and closes it again with "name":[...]} appended,
		// after a comma when json already has fields.
		return str.substring(0, str.length()-1) +(json.keys().hasNext() ? "," : "")+"\""+name +"\":" + to_str() +"}";				
	}
	public void add_jsons(Json[] jsons){	// 添加json
		if (jsons==null)
			return;
		for (Json json : jsons) 
			add(json);
	}
	public void del_json(String key, int val){
		for (int i=0; i<size(); i++) {
			Json json = get(i); 
			// The i-- keeps the index on the element that slides into the removed slot, so a
			// matching neighbour is not skipped.
			if (json.num(key)==val)
				remove(i--);
		}
	}
	public void up_json(String key, int val){
		for (int i=0; i<size(); i++) {
			Json json = get(i); 
			json.set(key, val);
		}
	}
	public void up_json(String whe_key, int whe_val, String key, int val){
		for (int i=0; i<size(); i++) {
			Json json = get(i); 
			if (json.num(whe_key)==whe_val)
				json.set(key, val);
		}
	}
	/**
	 * Like last, this throws IndexOutOfBoundsException on an empty list.
	 */
	public Json first(){
		return get(0); 
	}
	public Json last(){
		return get(size()-1); 
	}

}
