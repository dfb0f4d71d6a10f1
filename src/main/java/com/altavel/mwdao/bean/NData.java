/*
 * Minimal progress record: an id with total, current and step counters.
 */
package com.altavel.mwdao.bean;

//上传进度豆
public class NData {
	public String id;
	public int total;
	public int current;
	public int step;
}
