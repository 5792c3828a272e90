/*
 * Plain data holder for one note, with its reply text, reply count and author.
 */
package com.zalverex.model;

public class UserNoteInfo {
	public String NoteBody;
	public String CreatedAt;
	public String HeadImg;
	public String Id;
	public String UserName;
	public String ReplyBody;
	public String ReplyCount;
	public int LoveID;
}
