/*
 * List of distinct, non-empty strings that joins into and splits from one string. put skips empty
 * and already present values, so from_str drops blanks and repeats: "a\n\na\nb" gives [a, b]. With
 * is_desc, to_str joins from the end, so [a, b, c] with "," gives "c,b,a".
 */
package com.zalverex.common;

import java.util.ArrayList;

public class StringArray extends ArrayList<String>{
	public String to_str(String sep, boolean is_desc){
		String ret = "";
		if(is_desc){
			for(int i = size(); i > 0; i--){
				if(i < size()){
					ret += sep;
				}
				ret += get(i - 1);
			}
		}else{
			for(int i = 0; i < size(); i++){
				if(i > 0){
					ret += sep;
				}
				ret += get(i);
			}
		}
		return ret;	
	}
	public String to_str(){
		return to_str("\n", false);
	}
	public String to_str(boolean is_desc){
		return to_str("\n", is_desc);
	}
	public static StringArray from_str(String str, String sep){
		// String.split reads sep as a regular expression.
		String[] s = str.split(sep);
		StringArray ret = new StringArray();
		for(int i = 0; i < s.length; i++){
			ret.put(s[i]);
		}
		return ret;
	}
	public static StringArray from_str(String str){
		return from_str(str, "\n");
	}
	public boolean has(String str){
		return index_of(str) >= 0;
	}
	public int index_of(String str){
		// Null or empty input is never found.
		if(null == str || str.length() <= 0){
			return -1;
		}
		for(int i = 0; i < size(); i++){
			if(get(i).equals(str)){
				return i;
			}
		}
		return -1;
	}
	public void put(String str){
		if(null != str && str.length() > 0){
			int sel_idx = index_of(str);
			if(sel_idx < 0){
				add(str);
			}
		}
	}
	public void erase(String str){
		int sel_idx = index_of(str);
		if(sel_idx >= 0){
			remove(sel_idx);
		}
	}
	public String[] to_arr(){
		String[] ret = new String[size()];
		for(int i = 0; i < size(); i++){
			ret[i] = get(i);
		}
		return ret;
	}
}
