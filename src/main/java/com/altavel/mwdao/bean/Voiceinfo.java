/*
 * Describes one voice item with size and path strings plus progress and flags; needupdateFlag
 * starts true and offlinetype at 1.
 */
package com.altavel.mwdao.bean;

public class Voiceinfo {

	public String needupdate;
	public String path;
	public String title;
	public String url;
	public String voice_size;
	public String capatity;
	public String voiceid;
	public double progress = 0.0;
	public boolean needupdateFlag = true;
	public int offlinetype = 1;
	public boolean IsDictChild = false;
	public int dictype = 0;

}
