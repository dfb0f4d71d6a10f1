/*
 * Routes messages by their what code to a DictInterface. NOTIFY refreshes its list with null,
 * DELETE and DEAL_DELETE go to delete and dealDelete, and MOVEUP and MOVEDOWN both go to move, so
 * the message itself must say which way to move. Other codes are ignored, and the dispatch, send
 * and toString overrides only delegate.
 */
package com.altavel.mwdao.tools.handler;

import android.os.Handler;
import android.os.Message;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.reminterface.DictInterface;

public class DictHandler extends Handler{
	
	public static final int NOTIFY = 0;
	public static final int DELETE = 1;
	public static final int MOVEUP = 2;
	public static final int MOVEDOWN = 3;
	public static final int DEAL_DELETE = -1;
	
	private RemwordApp mainApp;
	private DictInterface context;
	
	public DictHandler(DictInterface context,RemwordApp mainApp){
		this.mainApp = mainApp;
		this.context = context;
	}
	
	public void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
	};
	
	public String toString() {
		return super.toString();
	};
	
	public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
		return super.sendMessageAtTime(msg, uptimeMillis);
	};
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Messages arriving on an interrupted thread are dropped before dispatch.
		if(Thread.currentThread().isInterrupted()){
			return;
		}
		switch (msg.what) {
			case NOTIFY:
				context.notifyListView(null);
				break;
			case DELETE:
				context.delete(msg);
				break;
			case MOVEUP:
				context.move(msg);
				break;
			case MOVEDOWN:
		   		context.move(msg);
	    		break;
			case DEAL_DELETE:
				context.dealDelete(msg);
				break;
		}
	}
}
