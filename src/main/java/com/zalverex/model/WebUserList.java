/*
 * Plain holder for one couple's site entry: both names, head image, site name, likes and a count
 * for each kind of content.
 */
package com.zalverex.model;

public class WebUserList {
	public int LoveId;
	public int collect_count;
	public int call_count;
	public int photo_count;
	public int blog_count;
	public int note_count;
	public int follow_love_count;
	public int love_follow_count;
	public String MaleName;
	public String FeMaleName;
	public String HeadImg;
	public int Like;
	public String WebName;
}
