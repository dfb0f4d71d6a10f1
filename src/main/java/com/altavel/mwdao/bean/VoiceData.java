/*
 * Mutable state record for one voice pack's progress, import and save status, mixing status
 * strings with counters. Defaults: importVoice and succes are -1, DictActionFlag is 1, name is
 * empty and files is null.
 */
package com.altavel.mwdao.bean;

import org.bson.BasicBSONObject;

public class VoiceData {
	public int state;
	public String progress_text;
	public String progress_status;
	public String down_progress_text;
	public String text_status;
	public int progress;
	public int total;
	public String voiceid;
	public boolean delete = false;
	public int importVoice = -1;
	public int succes = -1;
	public boolean had_save = true;
	public BasicBSONObject files = null;
	public String name = "";
	public int type;
	public int step;
	public int exists;
	public String groupid = null;
	public int current = 0;
	public boolean hava_save = true;
	public int cover;
	public int DictActionFlag = 1;
	public String needsize;
	public String path;
}
