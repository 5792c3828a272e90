/*
 * Plain holder for one photo: id, url, name, thumbnail and pixel size.
 */
package com.zalverex.model;

public class WebBookInfo {
	public int Id;
	public String photo_url;
	public String photo_name;
	public String photo_thum;
	public int Width;
	public int Height;
}
