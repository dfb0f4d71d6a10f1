/*
 * Bundles a cloud dictionary list's widgets, adapter, loaded BSON items and a stack of items with
 * its paging state.
 */
package com.altavel.mwdao.bean;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.altavel.mwdao.tools.adapter.CloudDictAdapter;

import java.util.ArrayList;
import java.util.Stack;

import org.bson.BasicBSONObject;

public class CloudDictBean {

	public ProgressBar bar;
	public View view;
	public ListView listView;
	public CloudDictAdapter adapter;
	public ArrayList<BasicBSONObject> list;
	public boolean flag = false;
	public boolean isCanDwonLoad = false;
	public Stack<BasicBSONObject> stack = new Stack<BasicBSONObject>();
	/**
	 * Paging defaults: skip starts at 0 and limit at 7, while type starts at -1.
	 */
	public int skip = 0;
	public int limit = 7;
	public String title;// 热门，最新
	public int defaultShow = 0;// 记录热门或最新的按钮
	public int type = -1;
	public int login = 0;
}
