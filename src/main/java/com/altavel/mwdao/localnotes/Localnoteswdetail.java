/*
 * Holds one dictionary item of a note: dictionary and item ids, a description, two int flags for
 * check and review, a UI selection flag, a voice value, raw bytes and an MP3 URL. Every member is
 * a plain getter or setter. toString lists only ids, description, the two flags and the selection.
 */
package com.altavel.mwdao.localnotes;

public class Localnoteswdetail{
	private String dict_id;
	private String desc;
	/**
	 * Both int flags start at 0 and the setters store any value without a range check.
	 */
	private int isitemcheck=0;
	private int need_review=0;
    private String dictitemid;
    private boolean isSelected=false;
    private int voice;
    /**
     * getB and setB pass the array reference itself, so changes through either side are shared.
     */
    private byte[] b;
    private String mp3url;

	
	public String getMp3url() {
		return mp3url;
	}
	public void setMp3url(String mp3url) {
		this.mp3url = mp3url;
	}
	public byte[] getB() {
		return b;
	}
	public void setB(byte[] b) {
		this.b = b;
	}
	public int getVoice() {
		return voice;
	}
	public void setVoice(int voice) {
		this.voice = voice;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	public String getDict_id() {
		return dict_id;
	}
	public void setDict_id(String dict_id) {
		this.dict_id = dict_id;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getNeed_review() {
		return need_review;
	}
	public int getIsitemcheck() {
		return isitemcheck;
	}
	public void setIsitemcheck(int isitemcheck) {
		this.isitemcheck = isitemcheck;
	}
	public String getDictitemid() {
		return dictitemid;
	}
	public void setDictitemid(String dictitemid) {
		this.dictitemid = dictitemid;
	}
	public void setNeed_review(int need_review) {
		this.need_review = need_review;
	}
	/**
	 * voice, b and mp3url are left out of the text.
	 */
	@Override
	public String toString() {
		return "Localnoteswdetail [dict_id=" + dict_id
				+ ", dictitemid=" + dictitemid + ", desc=" + desc
				+ ", isitemcheck=" + isitemcheck + ", need_review="
				+ need_review + ", isSelected=" + isSelected + "]";
	}
	
	
}
