/*
 * Plain holder for one list entry: ids, type, title, icon, likes and description.
 */
package com.zalverex.model;

public class WebBookList {
	public int Id;
	public int CID;
	public String Title;
	public String CreatedAt;
	public String Ico;
	public int CType;
	public int Like;
	public String Desc;
}
