/*
 * Runs one request to the local service or the server on a background thread and reports the reply
 * to a Handler. Before start() the caller sets voiceAction and fills data, and also fills
 * dictsPurchaseObject when adding a type 0 resource. run() then calls one of five request methods.
 * Each method builds a BSON object whose "opt" code depends on the OfflineType passed to the
 * constructor, sends it through RemwordApp.sendMsg or getBNData, and turns the reply's "ok" field
 * into a Message. The Message's what field tells the receiver which request finished, and what 0
 * is shared by the error replies and the deletion reply.
 */
package com.altavel.mwdao.tools.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.altavel.mwdao.common.RemwordApp;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class OfflineResourceThread extends Thread {
	private Handler handler;
	private RemwordApp mApp;
	private Message message;
	private final String TAG = "OfflineResourceThread";
	/**
	 * Starts at -1, which matches no case in run(), so the thread does nothing unless this is set
	 * before start().
	 */
	public int voiceAction = -1;// 行为标志
	public BasicBSONObject data = new BasicBSONObject();// 发送的数据
	/**
	 * Picks the "opt" code and the id field name in every request method; a value outside 0 to 2
	 * leaves the request without an "opt" field.
	 */
	private int OfflineType = 0;//1音标0字典包2图片

	/**
	 * Sent as-is as the purchase request in AddResourceLocal when OfflineType is 0, so the caller
	 * must fill it before start().
	 */
	public BasicBSONObject dictsPurchaseObject = new BasicBSONObject();//购买字典

	public OfflineResourceThread(Handler handler, RemwordApp mApp,int OfflineType) {
		this.handler = handler;
		this.mApp = mApp;
		data = new BasicBSONObject();
		this.OfflineType = OfflineType;
	}

	@Override
	public void run() {
		// Only one method runs per start(), so reusing the single message field causes no clash
		// between requests.
		switch (voiceAction) {
		case 0:	// 获取本地资源列表
			getLocalOffLine();
			break;
		case 6:	// 获取服务器离线包
			getRemoteOffline();
			break;
		case 5:	// 添加资源
			AddResourceLocal();
			break;
		case 2:	// 删除资源
			deleteLocal();
			break;
		case 7:	// 获取字典资源列表
			getOthersourceList();
			break;
		default:
			break;
		}
	}
	
	private void getOthersourceList() {
        // Query code 63 with the requested dict_id goes through getBNData rather than sendMsg. On
        // success, what 7 carries either the "files" value with arg1 1, or the reply itself tagged
        // with the dict id and arg1 0, so the receiver can tell which id had no file list.
        BasicBSONObject object = mApp.getBNData(63, new String[]{"dict_id"}, new String[]{data.getString("dict_id")}, null, null);//获取本地字典资源包
        mApp.mainLog(5, TAG, object.toString());
        int ok = object.getInt("ok");
        message = handler.obtainMessage();
		if (ok == 1) {
			message.what = 7;
			if (object.get("files") != null) {
				message.obj = object.get("files");
				message.arg1 = 1;//1有资源文件列表
			}else{
				object.append("id", data.getString("dict_id"));
				message.obj = object;
				message.arg1 = 0;//0无资源文件列表
			}
		}else{
			// On failure the error text goes in obj and the raw ok code in arg2, the same layout
			// getRemoteOffline uses.
			message.what = 0;
			message.obj = object.getString("error");
			message.arg2 = ok;
		}
		message.sendToTarget();
	}

	public void getLocalOffLine() {	//获取本地列表
		// actionFlag picks the reply form below: 2 posts "list" with what 1, and 3 posts "info"
		// with what -1.
		int actionFlag = data.getInt("actionFlag");
		BasicBSONObject basicBSONObject = new BasicBSONObject();
        switch (OfflineType) {
		case 0:	// 字典
			// Isdictchecked is set right after the send, so the 603 request goes out once, and
			// only while the network is available, until other code clears the flag.
			if (!mApp.Isdictchecked&&mApp.isNetworkAvailable(mApp)) {//进入发送一次验证未验证过旧字典
				BasicBSONObject bsnobject = new BasicBSONObject();
				bsnobject.append("opt", 603);
				mApp.sendMsg(BSON.encode(bsnobject));
				mApp.Isdictchecked = true;
			}
			basicBSONObject.append("opt", 600);
			break;
		case 1:	// 音标
			basicBSONObject.append("opt", 45);
			if (data.containsField("mp3_id")) {
				basicBSONObject.append("mp3_id", data.getString("mp3_id"));
			}
			break;
		case 2: //图片资源包
			basicBSONObject.append("opt", 700);
			break;
		}
        BasicBSONObject object = mApp.sendMsg(BSON.encode(basicBSONObject));//获取本地列表
        Log.e("BasicBSONObject", ""+object);
        int ok = object.getInt("ok");
        // Nothing is posted when ok is not 1 or no handler was given; for an actionFlag other than
        // 2 or 3 the message still goes out with its default what of 0 and no obj.
        if (handler != null&&ok == 1) {
        	message = handler.obtainMessage();
        	switch (actionFlag) {
        	case 2:
        		message.what = 1;
        		message.obj = object.get("list");
        		break;
        	case 3:
        		message.what = -1;
        		message.obj = object.get("info");
        		break;
        	}
        	message.sendToTarget();
        }
	}
	
	public void getRemoteOffline() {	//获取远程列表
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		switch (OfflineType) {
		case 0:	// 字典
			basicBSONObject.append("opt", 1052);
			break;
		case 1:	// 音标
			basicBSONObject.append("opt", 1030);
			break;
		case 2: //图片资源包
			basicBSONObject.append("opt", 1053);
			break;
		}
		BasicBSONObject object = mApp.sendMsg(BSON.encode(basicBSONObject));//获取远程列表
		int ok = object.getInt("ok");
		// Any ok other than 1 is reported as a failure, with the code in arg2 and the "error"
		// value in obj.
		switch (ok) {
		case 1:
			message = handler.obtainMessage();
			message.what = 2;
			message.obj = object.get("list");
			message.sendToTarget();
			break;
		default:
			message = handler.obtainMessage();
			message.what = 0;
			message.arg2 = ok;
			message.obj = object.get("error");
			message.sendToTarget();
			break;
		}
	}

	// 下载添加资源到本机服务
	public void AddResourceLocal() {
		// data's "voice" object is sent as "info" for every type, and type 0 also reads its "id".
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		BasicBSONObject temp = (BasicBSONObject) data.get("voice");
		int ok = 0;
            switch (OfflineType) {
            case 0://字典开始添加本地
            	// For type 0 the purchase request goes out first, and the 601 fields are added
            	// only when that reply's ok is 1; otherwise the second request is sent with no
            	// fields.
            	BasicBSONObject Buyobject = mApp.sendMsg(BSON.encode(dictsPurchaseObject));//提交购买
            	Log.e("Buyobject", "" + Buyobject);
            	ok = Buyobject.getInt("ok");
            	if (ok == 1){
            		basicBSONObject.append("opt", 601);
        			basicBSONObject.append("id", temp.getString("id"));
        			basicBSONObject.append("info", temp);
				}
        			break;
            case 1:	// 音标
    			basicBSONObject.append("opt", 51);
    			basicBSONObject.append("info", temp);
    			break;
            case 2: //图片
            	basicBSONObject.append("opt", 701);
    			basicBSONObject.append("info", temp);
    			break;
            }
            // ok is overwritten here in every branch, so arg2 reports only the second request's
            // result, never the purchase result.
            ok = mApp.sendMsg(BSON.encode(basicBSONObject)).getInt("ok");
        if (handler != null) {
           message = handler.obtainMessage();
           if (OfflineType==0) {
        	   // After a type 0 add the app's OfflineDictsObject is cleared and the reply uses
        	   // what 7; the other types use what 51.
        	   mApp.OfflineDictsObject = null;
        	   message.what = 7;
           }else {
        	   message.what = 51;
           }
           message.arg2 = ok;
           message.sendToTarget();
        }
	}
	
	// 删除本机资源
	public void deleteLocal() {
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		switch (OfflineType) {
		case 0:	// 字典文件
			basicBSONObject.append("opt", 1024);
			// The three types name the id field differently (dict_id, mp3_id, image_id), but all
			// take the value from data's "id".
			basicBSONObject.append("dict_id", data.getString("id"));
			break;
		case 1:	// 音标
			basicBSONObject.append("opt", 50);
			basicBSONObject.append("mp3_id", data.getString("id"));
			break;
		case 2: //图片资源包
			basicBSONObject.append("opt", 702);
			basicBSONObject.append("image_id", data.getString("id"));
			break;
		}
		// The reply is ignored, so the handler gets what 0 with the id whether or not the service
		// removed anything.
		mApp.sendMsg(BSON.encode(basicBSONObject));
		if (handler != null) {
			message = handler.obtainMessage();
			message.what = 0;
			message.obj = data.getString("id");
			message.sendToTarget();
		}
	}
}
