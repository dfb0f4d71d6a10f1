/*
 * Plain record of one package transfer's progress and server-side status. success and isimport
 * start at -1, hava_save and actionFlag start true, and files and path start null.
 */
package com.altavel.mwdao.bean;

import org.bson.BasicBSONObject;

public class CData {
	public String id;// 进度条的id和上传的附件包名匹配
	public String name;
	public int total = 0;
	public int current = 0;
	public int step;// 上传所处的阶段
	public boolean hava_save = true;
	public boolean actionFlag = true;
	public BasicBSONObject files = null;
	public String path = null;
	public int exists;// 设置已经下载完成的界面显示
	public int success = -1;// 服务器端解包处理是否成功
	public String text_status;
	public String down_progress_text;
	public int type;// 订单ID，方便查看webview当中进度提示
	public int cover;// 封面下载标志位
	public int isimport = -1;// 服务器端处理订单的进度
	public int state;

	public String groupid = null;
}
