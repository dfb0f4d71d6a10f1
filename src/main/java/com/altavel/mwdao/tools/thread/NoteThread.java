/*
 * Fetches note information for one dictionary item on a worker thread and posts it to the handler.
 * The caller fills data with do_what, dict_id, item_id, book_id and longClick, and sets noteAction
 * to 308 before start; any other action does nothing.
 */
package com.altavel.mwdao.tools.thread;

import android.os.Handler;
import android.os.Message;

import com.altavel.mwdao.common.RemwordApp;

import org.bson.BasicBSONObject;

public class NoteThread extends Thread{
	private final String TAG="NoteThread";
	public BasicBSONObject data=null;
	private Handler handler=null;
	private RemwordApp mainApp =null;
	private static final int DICTITEMOPT = 308;
	private Message message = null;
	public int noteAction=-1;
	
	public NoteThread(RemwordApp mainApp,Handler handler){
		this.mainApp=mainApp;
		this.handler=handler;
		data=new BasicBSONObject();
	}


	@Override
	public void run() {
		switch (noteAction) {
		case DICTITEMOPT :
			noteOption();	
			break;
		default:
			break;
		}
	}
	/**
	 * 获取词条笔记信息
	 */
	private void noteOption() {
		// do_what is sent as the condition value and returned to the UI in arg2.
		int do_what=data.getInt("do_what");
		String dict_id = data.getString("dict_id");
		String item_id = data.getString("item_id");
		String book_id = data.getString("book_id");
		boolean longClick=data.getBoolean("longClick");
		String names[]={"book_id", "dict_id", "item_id"};
		String values[]={book_id, dict_id, item_id};
		String conditionValues[]={"do_what"};
		int conditionStatus[]={do_what};
		
		BasicBSONObject backData = mainApp.getBNData(DICTITEMOPT,
				names,values,conditionValues,conditionStatus);
		mainApp.mainLog(5, TAG, backData.toString());
		int ok = backData.getInt("ok");
		// A non-positive ok posts nothing.
		if (ok>0) {
			BasicBSONObject optobj = (BasicBSONObject) backData.get("info");
			message = handler.obtainMessage();
			message.what = -1;// 词条信息
			message.obj = optobj;
			message.arg2 =do_what;
			// arg1 is 1 for a normal click and 0 for a long click.
			if(!longClick)
			message.arg1 =1;
			else
				message.arg1 =0;
			message.sendToTarget();
		}
	}

}
