/*
 * Plain mutable holder for one bookmark: which book (a name and a string id), where in it (a
 * paragraph number and two sentence numbers), and two text strings. Each getter and setter stores
 * or returns its field unchanged, with no validation.
 */
package com.altavel.mwdao.ebook.bookmark;

public class BookMarkItem {
	private String bookname ;
	private String bookid ;
	/**
	 * The int positions stay 0 until set, so an unset position cannot be told apart from an
	 * explicit 0.
	 */
	private  int bookmarkparaid;
	private  int bookmarksentencer;
	private int bookmarksentenceid;
	private String string;
	private String stringcn;
	public String getStringcn() {
		return stringcn;
	}

	public void setStringcn(String stringcn) {
		this.stringcn = stringcn;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public int getBookmarkparaid() {
		return bookmarkparaid;
	}

	public void setBookmarkparaid(int bookmarkparaid) {
		this.bookmarkparaid = bookmarkparaid;
	}

	public int getBookmarksentencer() {
		return bookmarksentencer;
	}

	public void setBookmarksentencer(int bookmarksentencer) {
		this.bookmarksentencer = bookmarksentencer;
	}

	public int getBookmarksentenceid() {
		return bookmarksentenceid;
	}

	public void setBookmarksentenceid(int bookmarksentenceid) {
		this.bookmarksentenceid = bookmarksentenceid;
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}
}
