/*
 * Plain data holder for one blog entry: id, title, author details and image paths.
 */
package com.zalverex.model;

public class UserBlogInfo {
	public String CreatedAt;
	public String Id;
	public String Title;
	public String LoginID;
	public String UserHead;
	public String UserID;
	public String[] Images;
	public String LoveID;
	public String UserSex;
}
