/*
 * Plain holder for a photo folder: title, description, date, images and photo ids.
 */
package com.zalverex.model;

public class UserPhotoFolder {
	public String Title;
	public String Desc;
	public String Date;
	public String Id;
	public String[] Images;
	public String Count;
	public int[] Photo_ids;
}
