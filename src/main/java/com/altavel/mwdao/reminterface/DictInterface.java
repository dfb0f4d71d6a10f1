/*
 * Declares list operations that are each driven by an Android Message. GETLIST is fixed at 4.
 */
package com.altavel.mwdao.reminterface;

import android.os.Message;

/**
 * 字典操作接口
 */
public interface DictInterface {
	public final static int GETLIST=4;
	public void delete(Message msg);
	public void dealDelete(Message msg);
	public void getList(Message msg);
	public void notifyListView(Message msg);
	public void move(Message msg);
}
