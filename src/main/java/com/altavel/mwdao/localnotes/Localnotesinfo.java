/*
 * Holds the display data for one local notes entry: name, total count, cover bitmap, note and
 * group ids, type, capacity text, logo, review number, cloud count and an update flag. All members
 * are plain getters and setters except setBitmap, which owns the bitmap and recycles the previous
 * one when it is replaced. Ids, type text and review text stay null until set, while the name
 * starts empty and the counters start at zero.
 */
package com.altavel.mwdao.localnotes;

import android.graphics.Bitmap;

public class Localnotesinfo {
	
	private String NotesName="";
	private int NotesTotalnum=0;
	private Bitmap bitmap;
	
	private String Noteid;
	private String NoteGroupId;
	
	private int Notetype;
	private String Notecapatity;
	private int logo=0;
	private String reviewnum;
	private int CloudNum=0;
	private boolean isneedupdate=false;

	public int getNotesTotalnum() {
		return NotesTotalnum;
	}

	public void setNotesTotalnum(int notesTotalnum) {
		NotesTotalnum = notesTotalnum;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		
		// Recycles the old bitmap before storing the new one, so callers must not use it
		// afterwards; passing the stored bitmap again recycles the bitmap that is then kept.
		if(this.bitmap!=null){
			this.bitmap.recycle();
		}
		this.bitmap = bitmap;
	}

	public String getNotesName() {
		return NotesName;
	}

	public void setNotesName(String notesName) {
		NotesName = notesName;
	}

	public String getNoteid() {
		return Noteid;
	}

	public void setNoteid(String noteid) {
		Noteid = noteid;
	}

	public String getNoteGroupId() {
		return NoteGroupId;
	}

	public void setNoteGroupId(String noteGroupId) {
		NoteGroupId = noteGroupId;
	}

	public int getNotetype() {
		return Notetype;
	}

	public void setNotetype(int notetype) {
		Notetype = notetype;
	}

	public String getNotecapatity() {
		return Notecapatity;
	}

	public void setNotecapatity(String notecapatity) {
		Notecapatity = notecapatity;
	}

	public int getLogo() {
		return logo;
	}

	public void setLogo(int logo) {
		this.logo = logo;
	}

	public String getReviewnum() {
		return reviewnum;
	}

	public void setReviewnum(String reviewnum) {
		this.reviewnum = reviewnum;
	}

	public int getCloudNum() {
		return CloudNum;
	}

	public void setCloudNum(int cloudNum) {
		CloudNum = cloudNum;
	}

	public boolean isIsneedupdate() {
		return isneedupdate;
	}

	public void setIsneedupdate(boolean isneedupdate) {
		this.isneedupdate = isneedupdate;
	}
	
	
	
	

}
