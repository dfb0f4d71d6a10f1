package com.altavel.mwdao.tools.handler;

import android.os.Message;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.reminterface.NoteInterface;

/**
 * DictHandler for a NoteInterface: msg.what 3 is forget here; every other code goes as in
 * DictHandler.
 */
public class NoteHandler extends DictHandler{
	
	public static final int FORGET = 3;
	
	private NoteInterface context;
	
	public NoteHandler(NoteInterface context,RemwordApp mainApp){
		super(context, mainApp);
		this.context = context;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(msg.what != FORGET){
			super.handleMessage(msg);
			return;
		}
		if(!Thread.currentThread().isInterrupted()){
			context.forget(msg);
		}
	}
}
