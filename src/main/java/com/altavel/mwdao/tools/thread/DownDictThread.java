/*
 * Drives the download or import of one dictionary record over its own SocketClient and reports
 * progress to a Handler. run chooses by actionFlag. A value of 1 sends an opt 23 request and
 * follows step and state replies. Any other value sends an import request with a path, posts the
 * details from the first reply, then resends the request with goon 1 and follows progress replies.
 * Results are written into the shared CData and posted as Handler messages. Ending replies remove
 * the job from DownDictRecord.threads and close the socket, and the Handler can be detached and
 * reattached while the job runs.
 */
package com.altavel.mwdao.tools.thread;

import android.os.Handler;
import android.os.Message;

import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.CData;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;

import java.text.DecimalFormat;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class DownDictThread extends Thread {
	private final String TAG = DownDictThread.class.getSimpleName();
	/**
	 * Lets dealExecption remove this job from whichever of the DownDictRecord and DownPackRecord
	 * lists holds it.
	 */
	private DownDictThread context = this;
	/**
	 * Both read loops test this before each read, so clearing it from another thread ends the loop
	 * once the current read returns.
	 */
	public boolean flag = true;
	public CData data;
	/**
	 * Reported as data.state by refreshProgress until the first ok reply overwrites it.
	 */
	private int mstate = 3;
	private double mcurrentProgress = 0.0;
	private double mtotal = 0.0;
	private Message message = null;
	/**
	 * Formats sizes with two decimals, so 0.5 becomes "0.50".
	 */
	private DecimalFormat dcmFmt = new DecimalFormat("0.00");

	public int actionFlag = 1;
	public Object lock = new Object();
	private RemwordApp mainApp = null;
	public SocketClient socket = null;
	final String prepare;
	final String classification;
	final String entry;
	private Handler mHandler;

	public DownDictThread(Handler handler, RemwordApp mapp) {
		this.mHandler=handler;
		this.mainApp = mapp;
		prepare = mainApp.getResources().getString(R.string.updateprepare);
		classification = mainApp.getResources().getString(R.string.load_entry_classification);
		entry = mainApp.getResources().getString(R.string.downloadnow);
	}
	/**
	 * data.toString() is called before the field is set, so a null data throws here.
	 */
	public DownDictThread(CData data, Handler handler, RemwordApp mapp) {
		this(handler, mapp);
		mainApp.mainLog(5, TAG, "构造方法CData : " + data.toString());
		this.data = data;
	}

	public void run() {
		if (actionFlag == 1) {
			BookRefresh();
		} else {
			importDict(data);
		}
	}

	private void BookRefresh() {
		if (socket == null) {
			socket = new SocketClient(mainApp);
		}
		// Start of the 500 ms throttle window for step progress posts.
		long st = System.currentTimeMillis();
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		basicBSONObject.append("opt", 23);
		basicBSONObject.append("dict_id", data.id);
		data.isimport = 2;
		BasicBSONObject object = null;
		// A non-null files value is sent as "file" instead of "type", and it also changes how
		// stepless replies are handled below.
		if (data.files != null) {
			basicBSONObject.append("file", data.files);
		} else {
			basicBSONObject.append("type", data.type);

		}
		socket.OutputMessage(BSON.encode(basicBSONObject));
		while (flag) {
			object = socket.ReadMessage();
			if (object == null) {
				dealExecption();
				break;
			}

			mainApp.mainLog(3, TAG, "23-->object: " + object.toString());
			if (object.getInt("ok") == 1) {
				mstate = object.getInt("state");
				data.state = mstate;
				// A "success" field ends the loop whatever else the reply carries. dealExecption
				// then resets state to 0 and posts what 1.
				if (object.containsField("success")) {
					data.success = object.getInt("success");
					dealExecption();
					break;
				}
				if (object.containsField("step") && object.getInt("step") > 0) {
					data.step = object.getInt("step");
					mcurrentProgress = object.getDouble("current");
					mtotal = object.getDouble("total");
					if (data.step == 1) {
						data.text_status = "正在下载...";
					} else if (data.step == 2) {
						// 正在导入
						data.text_status = "正在导入...";
					}
					if (mcurrentProgress > 0.0 && mtotal > 0.0) {
						// Totals above 1 MiB are shown in MB and the rest in KB. For example,
						// current 524288 of total 2097152 gives "0.50/2.00MB", and 25600 of 51200
						// gives "25.00/50.00KB".
						if (mtotal > (1 << 20)) {
							data.down_progress_text = dcmFmt.format(mcurrentProgress / (1 << 20)) + "/" + dcmFmt.format(mtotal / (1 << 20)) + "MB";
						} else {
							data.down_progress_text = dcmFmt.format(mcurrentProgress / (1 << 10)) + "/" + dcmFmt.format(mtotal / (1 << 10)) + "KB";
						}
					} else {
						// If either value is zero or negative, the counters are reset so that
						// data.current and data.total post as 0.
						data.down_progress_text = "";
						mcurrentProgress = 0;
						mtotal = 0;
					}
					long et = System.currentTimeMillis();
					// At most one step post goes out per 500 ms. A step reply arriving sooner only
					// updates data, and the first one is posted only if 500 ms have passed since
					// the request.
					if (et - st > 500) {
						st = et;
						refreshProgress();
					}

				} else {
					// File downloads skip stepless replies, except state 0, which ends the loop.
					if (data.files != null && mstate != 0) {
						continue;
					}
					// Stepless state 1 replies are posted every time, with no throttle.
					if (mstate == 1) {
						data.step = 1;
						if (data.type == 1) {
							data.text_status = "正在下载目录...";
						} else if (data.type == 2 ) {
							data.text_status = "正在下载词条...";
						}
						mtotal = object.getDouble("total");
						mcurrentProgress = object.getDouble("current");

						if (mcurrentProgress > 0.0 && mtotal > 0.0) {
							if (mtotal > (1 << 20)) {
								data.down_progress_text = dcmFmt.format(mcurrentProgress / (1 << 20)) + "/" + dcmFmt.format(mtotal / (1 << 20)) + "MB";
							} else {
								data.down_progress_text = dcmFmt.format(mcurrentProgress / (1 << 10)) + "/" + dcmFmt.format(mtotal / (1 << 10)) + "KB";
							}
						} else {
							data.down_progress_text = "";
							mcurrentProgress = 0;
							mtotal = 0;
						}
						refreshProgress();
					} else if (mstate == 0) {
						dealExecption();
						break;
					}
				}
			} else {
				// A reply whose ok is not 1 ends the download as a failure.
				dealExecption();
				break;
			}
		}
		// This is also reached when flag is cleared from outside. In that case the job stays in
		// the list and no what 1 is posted.
		if (socket != null) {
			socket.closeSocket();
		}
	}

	/**
	 * Sends opt 24 for this dictionary through mainApp.sendMsg, not through the job's own socket.
	 * It does not clear flag or close that socket itself.
	 */
	public void closeSync() {
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		basicBSONObject.append("opt", 24);

		if (actionFlag == 1) {
			mainApp.mainLog(5, TAG, "opt=24------断掉下载");
		} else if (actionFlag == 2) {
			mainApp.mainLog(5, TAG, "opt=24------断掉导入");
		}
		basicBSONObject.append("dict_id", data.id);
		BasicBSONObject object = null;
		object = mainApp.sendMsg(BSON.encode(basicBSONObject));
		mainApp.mainLog(5, TAG, "opt=24->>>>object=" + object.toString());
	}

	// 导入
	private void importDict(CData mdata) {
		if (socket == null) {
			socket = new SocketClient(mainApp);
		}
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		// opt is 43 by default and 85 when actionFlag is 3. Only opt 85 carries dict_id.
		int import_opt = 43;
		if (actionFlag == 3) {
			import_opt = 85;
		}
		basicBSONObject.append("opt", import_opt);
		if (import_opt == 85) {
			basicBSONObject.append("dict_id", data.id);
		}
		basicBSONObject.append("path", mdata.path);
		basicBSONObject.append("limit", 0.05f);
		socket.OutputMessage(BSON.encode(basicBSONObject));
		BasicBSONObject object01 = socket.ReadMessage();
		// Without a first reply the job leaves the list and closes, and no message reaches the
		// Handler.
		if (object01 == null) {
			DownDictRecord.threads.remove(this);
			socket.closeSocket();
		} else {
			mainApp.mainLog(5, TAG, object01.toString());
			int import_ok = object01.getInt("ok");
			if (import_ok == 1 && mdata != null) {
				// The "info" sub-document is required. A reply with ok 1 but no info stops the
				// import with a toast and an importException post.
				BasicBSONObject temp = (BasicBSONObject) object01.get("info");
				if (temp != null) {
					int exists = object01.getInt("exists");
					// When called from run, mdata and data are the same object, so dictImport
					// below reads the exists value stored here.
					mdata.id = object01.getString("dict_id");
					mdata.name = object01.getString("name");
					mdata.exists = exists;
					mdata.isimport = 1;
					temp.append("path", mdata.path);


					// 只是将详情发给主界面，让它更新item,直接用handler发
					dictImport(temp);

				
						mainApp.mainLog(5, TAG, "send goon to import");
						// The same request object is resent with goon 1 added, so opt, path, limit
						// and any dict_id are repeated.
						basicBSONObject.append("goon", 1);
						socket.OutputMessage(BSON.encode(basicBSONObject));
						BasicBSONObject object02 = null;
						while (flag) {
							object02 = socket.ReadMessage();
							if (object02 == null) {
								flag=false;
								DownDictRecord.threads.remove(this);
								importException(object02);
								break;
							} else {
								mainApp.mainLog(5, TAG, ">>>>>>获取导入"+object02.toString());
								int ok = object02.getInt("ok");
								
								// opt stays -1 when absent. A reply whose opt matches no case is
								// skipped and the loop keeps reading.
								int opt=-1;
								if (ok == 1) {
									if(object02.containsField("opt")){
										opt=object02.getInt("opt");
									}
									switch(Integer.valueOf(opt)){
									case 74:
										// Progress is taken only when both current and total are
										// present. dictRefreshProgress(74) then sets data.step to
										// 2, which replaces the step read here when mdata is data.
										if(object02.containsField("current") && object02.containsField("total")){
											mcurrentProgress = object02.getDouble("current");
											mtotal = object02.getDouble("total");
											mdata.step = object02.getInt("step");
											// 正在导入
											mdata.text_status = "正在导入...";
											if (mcurrentProgress > 0.0 && mtotal > 0.0) {
												if (mtotal > (1 << 20)) {
													mdata.down_progress_text = dcmFmt.format(mcurrentProgress / (1 << 20)) + "/" + dcmFmt.format(mtotal / (1 << 20)) + "MB";
												} else {
													mdata.down_progress_text = dcmFmt.format(mcurrentProgress / (1 << 10)) + "/" + dcmFmt.format(mtotal / (1 << 10)) + "KB";
												}

											} else {
												mdata.down_progress_text = "";
												mcurrentProgress = 0;
												mtotal = 0;
											}
											dictRefreshProgress(opt);
										}
										break;
									// Both opt values finish the import: groupid is kept if sent,
									// success becomes 1, and the loop ends.
									case 85:
									case 43:
										mainApp.mainLog(5, TAG, "====>>>opt==43 object="+object02.toString());
										if(object02.containsField("groupid")){
											data.groupid = object02.getString("groupid");
										}
										dictRefreshProgress(opt);
										DownDictRecord.threads.remove(this);
										flag=false;
										break;
									}
								} else {
									// A reply without ok 1 ends the import and posts its ok value
									// and error text through importException.
									flag=false;
									DownDictRecord.threads.remove(this);
									importException(object02);
								

								}
							}
						}
						socket.closeSocket();
						mainApp.mainLog(5, TAG, "====>>>socket is close");
			

				} else {
					mainApp.getToast("操作失败!").show();
					DownDictRecord.threads.remove(this);
					socket.closeSocket();
					importException(object01);
				}

			} else {
				// Only -23 shows a toast. Any other failing code just removes the job and closes
				// the socket.
				if (import_ok == -23) {
					mainApp.getToast("该离线资源包不属于该资料").show();
				}
				DownDictRecord.threads.remove(this);
				socket.closeSocket();
			}

		}
	}

	/**
	 * 更新过程中出现异常 包括断网
	 */
	public void dealExecption() {
		// Runs on both successful and failed endings of BookRefresh. The opt 29 request in
		// checkUpdate is made before anything is posted. The job is then marked stopped with state
		// 0, leaves both job lists, and posts what 1 without an object.
		checkUpdate(data.id);
		flag = false;
		data.state = 0;
		data.current = (int) mcurrentProgress;
		data.total = (int) mtotal;
		data.hava_save = true;
		if (DownDictRecord.threads.contains(context)) {
			DownDictRecord.threads.remove(context);
		}
		if (DownPackRecord.threads.contains(context)) {
			DownPackRecord.threads.remove(context);
		}
		Handler handler = mHandler;
		if (handler == null) {
			return;
		}
		message = handler.obtainMessage();
		message.what = 1;
		message.sendToTarget();
	}

	/**
	 * Posts what 11 only while data.hava_save is true. In this class only dealExecption sets it
	 * true, and a progress text equal to "100.00%" clears it after this post. With a Handler
	 * attached, the data fields are updated even when no message is sent.
	 */
	public void refreshProgress() {
		Handler handler = mHandler;
		if (handler == null) {
			return;
		}
		message = handler.obtainMessage();
		message.what = 11;
		data.state = mstate;
		data.current = (int) mcurrentProgress;
		data.total = (int) mtotal;
		if (data.hava_save) {
			if ("100.00%".equals(data.down_progress_text)) {
				data.hava_save = false;
			}
			message.obj = data;
			message.sendToTarget();
		}
	}

	/*
	 * opt=43 importdict软件导入离线资源包 opt=85 importzxld
	 */
	public void dictRefreshProgress(int opt) {
		// Unlike refreshProgress, this posts what 11 whenever a Handler is attached, and it clears
		// hava_save. The data fields are set before the Handler check, so they stay current while
		// detached.
		Handler handler = mHandler;
		data.current = (int) mcurrentProgress;
		data.total = (int) mtotal;
		data.hava_save = false;
		if (opt==43 || opt==85) {
			data.success = 1;
		} else if (opt==74) {
			data.step = 2;
		}
		if (handler == null) {
			return;
		}
		Message msg = handler.obtainMessage();
		msg.what = 11;
		msg.obj = data;
		msg.sendToTarget();
	}

	/**
	 * Posts what 43 carrying the reply's info document, with arg2 set to data.exists.
	 */
	public void dictImport(BasicBSONObject object) {
		Handler handler = mHandler;
		if (handler == null) {
			return;
		}
		message = handler.obtainMessage();
		message.what = 43;
		message.obj = object;
		message.arg2 = data.exists;
		message.sendToTarget();
	}

	/**
	 * Posts DownDictRecord.WHAT with a new document holding id and cover. For a null reply, arg2
	 * keeps the message's default and no error is added.
	 */
	public void importException(BasicBSONObject object) {
		mainApp.mainLog(5, TAG, "发送至----->>>>>>case -44 + object = " + object);
		Handler handler = mHandler;
		if (handler == null) {
			return;
		}
		message = handler.obtainMessage();
		message.what = DownDictRecord.WHAT;
		BasicBSONObject obj = new BasicBSONObject();
		obj.append("id", data.id);
		obj.append("cover", data.cover);
		// 连接断开时没有返回对象
		if (object != null) {
			int ok = object.getInt("ok");
			message.arg2 = ok;
			if(object.containsField("error")) {
				obj.append("error", object.getString("error"));
			}
		}
		message.obj = obj;
		message.sendToTarget();
		mainApp.mainLog(5, TAG, "message=" + message.toString());
	}

	/**
	 * 检测是否更新
	 */
	public void checkUpdate(String dict_id) {
		// The opt 29 reply is only logged.
		BasicBSONObject object = mainApp.getBNData(29, new String[] { "dict_id" }, new String[] { dict_id }, null, null);
		mainApp.mainLog(5, dict_id, "29object = " + object);
	}

	/**
	 * After this call mHandler is null, and later messages are dropped until SetHandler runs.
	 */
	public void RemoveHandler() {
		// Pending what 11 messages are dropped so queued progress posts are not delivered, while
		// other queued messages stay. Calling this while mHandler is already null throws
		// NullPointerException.
		mHandler.removeMessages(11);
		mHandler = null;
	}

	/**
	 * Messages that were due while no Handler was set are not replayed.
	 */
	public void SetHandler(Handler handler) {
		mHandler = handler;
	}

}
