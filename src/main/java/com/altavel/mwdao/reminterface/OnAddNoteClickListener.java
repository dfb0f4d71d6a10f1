/*
 * Click listener that stores a word, its dictionary id, its description and two int flags, and on
 * each click passes them to AddNote.AddNote on the given activity.
 */
package com.altavel.mwdao.reminterface;

import android.view.View;

import com.altavel.mwdao.main.AddNote;

/**
 * 添加点击事件
 */

public class OnAddNoteClickListener implements View.OnClickListener {
	AddNote addNote;
	String desc;
	String dictid;
	String bookname;
	int online;
	int voice;

	/**
	 * 
	 * @param addNote    Activity对象
	 * @param dictid     词典ID
	 * @param bookname   词组或者词语
	 * @param desc 词语说明
	 */
	public OnAddNoteClickListener(AddNote addNote, String dictid, String bookname, String desc) {
		// online and voice default to 0 here.
		this(addNote,dictid,bookname,desc,0,0);
	}
	
	public OnAddNoteClickListener(AddNote addNote, String dictid, String bookname, String desc,int online,int voice) {
		this.addNote = addNote;
		this.dictid = dictid;
		this.bookname = bookname;
		this.desc = desc;
		this.online = online;
		this.voice = voice;
	}

	@Override
	public void onClick(View v) {
		// Passes the values captured at construction, so later changes to the caller's data do not
		// reach this click.
		addNote.AddNote(dictid, bookname, desc,online,voice);
	}

}
