/*
 * Bundles an entry list's view, adapter, progress bar and loaded BSON items with its paging state;
 * skip starts at 1, not 0.
 */
package com.altavel.mwdao.bean;

import android.widget.ListView;
import android.widget.ProgressBar;

import com.altavel.mwdao.tools.adapter.LocalEntryAdapter;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

public class Entrys {
	public ListView listView;
	public LocalEntryAdapter adapter;
	public int state;
	public ArrayList<BasicBSONObject> list;
	public boolean flag;
	public int skip=1;
	public ProgressBar bar;

}
