/*
 * Plain record of one dictionary's metadata, counts and progress; order and progress start at
 * zero, and size and create_time are kept as strings.
 */
package com.altavel.mwdao.bean;

public class Dict {

	public String id;
	public String name;
	public String desc;
	public String logo;// 图标
	public String logo_md5;
	public int total_count;// 小包有
	public int count;// 小包有
	public String create_time;
	public String expire;// 大包有
	public String size;
	public int voice;
	public String user;
	public int privates;
	public int item_count;
	public int read_count;
	public int order = 0;
	public double progress = 0.0;
	public int level;

}
