/*
 * Plain holder for one photo's link, id, pixel size and thumbnail.
 */
package com.zalverex.model;

public class UserPhotoInfo {
	public String Href;
	public int Id;
	public int Width;
	public int Height;
	public String Thumbnail;
}
