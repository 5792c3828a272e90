/*
 * Plain holder for one photo row in a listing. It combines the picture, its folder, its owner, a
 * picture count and the pixel size.
 */
package com.zalverex.model;

public class UserPhotoList {
	public int Id;
	public int FolderId;
	public String FolderName;
	public String PicSize;
	public String UserId;
	public String LoginId;
	public String NickName;
	public String PicName;
	public String PicHref;
	public String UserHead;
	public String LoveId;
	public String CreatedAt;
	public int PicCount;
	public int Width;
	public int Height;
}
