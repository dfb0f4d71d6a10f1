/*
 * Runs one opt 88 request for a dictionary on a background thread. It opens a SocketClient, sends
 * the request, then forwards every reply to the caller's Handler as message what 19. The loop
 * stops on an ok 1 / opt 88 reply, on a null reply, or when flag is cleared. The finally block
 * then closes the socket.
 */
package com.altavel.mwdao.tools.thread;

import android.os.Handler;
import android.os.Message;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class DictChaosLearnThread extends Thread {
	private Handler handler = null;
	private RemwordApp mainApp = null;
	private SocketClient socket = null;
	private String dict_id = null;
	/**
	 * This is volatile so that clearing it from another thread is seen at the next loop check. A
	 * thread blocked in ReadMessage only notices it after that read returns.
	 */
	public volatile boolean flag = true;

	public DictChaosLearnThread(Handler handler, RemwordApp mapp, String dict_id) {
		this.handler = handler;
		this.mainApp = mapp;
		this.dict_id = dict_id;
	}

	public void run() {
		mainApp.mainLog(3, "DictChaosLearnThread", "88--run---->>>>> ");
		chaosToLearnMode();
	}

	private void chaosToLearnMode() {
		if (socket == null) {
			socket = new SocketClient(mainApp);
		}
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		basicBSONObject.append("opt", 88);
		basicBSONObject.append("dict_id", dict_id);
		BasicBSONObject object = null;
		socket.OutputMessage(BSON.encode(basicBSONObject));
		// The loop ends on the ok 1 / opt 88 reply, when flag is cleared from outside, or on a
		// null reply.
		try {
			while (flag) {
				object = socket.ReadMessage();
				if (object == null) {
					break;
				}
				mainApp.mainLog(3, "DictChaosLearnThread", "88-->object: " + object.toString());
				if (object.containsField("ok") && object.getInt("ok") == 1 && object.getInt("opt") == 88) {
					flag = false;
				}
				// The closing ok 1 / opt 88 reply is still forwarded, because flag is only tested
				// at the top of the loop.
				refreshHandler(object);
			}
		} finally {
			if (socket != null) {
				socket.closeSocket();
			}
		}
	}

	private void refreshHandler(BasicBSONObject object) {
		Message msg = handler.obtainMessage();
		msg.what = 19;
		msg.obj = object;
		msg.sendToTarget();
	}
}
