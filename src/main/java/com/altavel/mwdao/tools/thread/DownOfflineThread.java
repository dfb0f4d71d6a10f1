/*
 * Runs one offline transfer per thread: downloading a dictionary or recording, importing a
 * dictionary or recording from a path, or checking a dictionary's files. Each instance is added to
 * OfflineDownThreadPool.threads and executed by that pool. run creates the SocketClient if none
 * was set and picks the job from OfflineType. Streaming jobs send a BSON request, then read
 * replies in a loop while flag is true, write progress into the shared VoiceData and post Messages
 * to the handler. Jobs end through dealException or Remove, which take the thread out of the pool
 * and list, and every job except the dictionary check closes the socket.
 */
package com.altavel.mwdao.tools.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.altavel.mwdao.bean.VoiceData;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;

import java.text.DecimalFormat;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class DownOfflineThread extends Thread {
	private static final  String TAG="DownOfflineThread";
	boolean delete = false;
	/**
	 * Loop guard for every reply loop. It is cleared by dealException, by a lost connection and
	 * when a dictionary import ends. It is public, so another thread can set it false to stop a
	 * loop before its next read.
	 */
	public boolean flag = true;
	public boolean do_break = false;
	/**
	 * Byte counts read as ints by importVoice and DownVoiceSync. They are kept as doubles so the
	 * KB and MB divisions keep their fractions.
	 */
	private double progress = 0;
	private double total = 0;
	private int state = 0;
	/**
	 * Reused by FreshProgess and dealException; each call overwrites it with a newly obtained
	 * Message.
	 */
	private Message msg = null;
	private DecimalFormat decfor = new DecimalFormat("0.00");
	private Handler handler;
	private RemwordApp mainApp = null;
	public SocketClient socket = null;
	/**
	 * Time of the last progress post in DownVoiceSync. Because it starts at 0, the first progress
	 * reply always posts, since any current time is more than 500 ms past 0.
	 */
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Selects the job in run and the cancel request in breakDownLoad: 0 is a dictionary download
	 * or check, 1 and 2 a recording download, 3 a dictionary import, and 4 and 5 a recording
	 * import.
	 */
	public int OfflineType = 0;
	/**
	 * Last reply state seen by BookRefresh; FreshProgess copies it into data.state when
	 * OfflineType is 0.
	 */
	private int mstate = 3;
	/**
	 * Progress used by BookRefresh and importDicts, and read by FreshProgess and
	 * dictRefreshProgress, which truncate it to int.
	 */
	private  double mcurrentProgress=0;
	private  double  mtotal=0;
	/**
	 * Copied from data.DictActionFlag at construction; a value of 3 makes importDicts send opt 85
	 * with dict_id instead of opt 43.
	 */
	public int actionFlag = 1;
	/**
	 * Read only when OfflineType is 0: true runs CheckDictsSync instead of BookRefresh. It must be
	 * set before the thread starts.
	 */
	public boolean IScheckDicts=false;
	public VoiceData data;

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	/**
	 * Only stores references, and data must be non-null because DictActionFlag is read from it.
	 * The socket is created later in run, so a caller may assign socket beforehand to reuse a
	 * connection.
	 */
	public DownOfflineThread(VoiceData data, Handler handler01,
			RemwordApp mainApp, int OfflineType) {
		this.data = data;
		handler = handler01;
		this.mainApp = mainApp;
		this.OfflineType = OfflineType;
		actionFlag = data.DictActionFlag;
	}

	/**
	 * Lets a new screen receive the messages. FreshProgess and dealException read the field each
	 * time they post, so a swap takes effect at their next message.
	 */
	public void SetHandler(Handler handler) {
		this.handler=handler;
	}
	/**
	 * After this the posting methods send nothing, while the job keeps running and updating data.
	 */
	public void RemoveHandler() {
		handler=null;	
	}
	@Override
	public void run() {
		if (socket == null) {
			socket = new SocketClient(mainApp);
		}
		// Types 1 and 2, and 4 and 5, run the same job. They differ only where OfflineType is
		// compared elsewhere, for example in dealException, which uses what 0 for types below 3.
		switch (OfflineType) {
		case 0:
			if(IScheckDicts){
				CheckDictsSync();
			}else {
				BookRefresh();
			}

			break;
		case 1:
			DownVoiceSync(data);
			break;
		case 2:
			DownVoiceSync(data);
			break;
		case 3:
			importDicts(data);
			break;
		case 4:
			importVoice(data);
			break;
		case 5:
			importVoice(data);
			break;
		default:
			break;
		}
		
	}

	/**
	 * 导入录音
	 */
	private void importVoice(VoiceData data) {
		BasicBSONObject info;
		BasicBSONObject OutObj = new BasicBSONObject();
		// The reply to this first opt 49 request decides whether to go on. OutObj is then resent
		// with goon added, so the second request carries opt, path and goon=1.
		OutObj.append("opt", 49);
		OutObj.append("path", data.path);
		socket.OutputMessage(BSON.encode(OutObj));
		info = socket.ReadMessage();
		// No reply means the connection failed; the thread is removed and closed without posting
		// anything to the UI.
		if (info == null) {
			Remove();
			socket.closeSocket();
			return;
		}
		int ok = info.getInt("ok");
		data.importVoice = 1;
		// A copy of the handler is taken, as RemoveHandler may clear it from another thread.
		Handler h = handler;
		Message message01 = new Message();
		if (ok == 1) {
			//handler通知UI前台
			BasicBSONObject temp = (BasicBSONObject) info.get("info");
			data.voiceid = temp.getString("id");
			message01.what = 49;
			message01.obj = temp;
			if (h != null) h.sendMessage(message01);
			OutObj.append("goon", 1);
			socket.OutputMessage(BSON.encode(OutObj));
			while (flag) {
				info = socket.ReadMessage();
				if (info == null) {
					dealException();
					// socket和线程异常中断
					flag = false;
					break;
				} else {
					if (info.getInt("ok") != 1) {
						dealException();
						break;
					}
					// Replies with a state field are progress. The first reply without one is the
					// final result and ends the loop through dealException.
					if (info.containsField("state")) {
						state = info.getInt("state");
						progress = info.getInt("current");
						total = info.getInt("total");
						data.step=info.getInt("step");
						data.progress_status = "正在导入...";
						// For total 2097152 and current 1048576 this gives 1.00/2.00MB; for total
						// 512000 and current 256000 it gives 250.00/500.00KB. Unlike
						// DownVoiceSync, a zero current still produces text.
						if (total > 0) {
							if (total > 1024 * 1024) {
								data.progress_text = decfor.format(progress
										/ (1024 * 1024))
										+ "/"
										+ decfor.format(total / (1024 * 1024))
										+ "MB";
							} else {
								data.progress_text = decfor.format(progress
										/ 1024)
										+ "/"
										+ decfor.format(total / 1024)
										+ "KB";
							}
							data.progress = (int) progress;
							data.total = (int) total;
						} else {
							data.progress_text = "";
						}
						data.state = 1;
						FreshProgess();
					} else {
						if (info.containsField("success")) {
							data.succes = info.getInt("success");
						}
						Log.e("导入完成:", info.toString());
						dealException();
						break;
					}
				}

			}
			socket.closeSocket();
			Remove();
	
		} else {
			// Refusal: what 0, with the server's ok code in arg2 and its error text in obj.
			message01.what = 0;
			message01.arg2=ok;
			message01.obj =info.getString("error");
			if (h != null) h.sendMessage(message01);
			Remove();
			if (socket != null) {
				socket.closeSocket();
				
			}
		}
	}

	/**
	 * 下载录音：同步、第一次下载、更新
	 */
	private void DownVoiceSync(VoiceData vData) {
		// importing
		BasicBSONObject info;
		BasicBSONObject OutObj = new BasicBSONObject();
		// Sends opt 46 once with the recording id; all following replies are read on the same
		// socket.
		OutObj.append("opt", 46);
		OutObj.append("mp3_id", vData.voiceid);
		data.importVoice = 2;
		socket.OutputMessage(BSON.encode(OutObj));
		while (flag) {
			endTime = System.currentTimeMillis();
			info = socket.ReadMessage();
			if (info == null) {
				dealException();
				// socket和线程异常中断
				flag = false;
				break;
			}

			if (info.getInt("ok") != 1) {
				dealException();
				break;
			}

			state = info.getInt("state");
			// state 1 is progress and state 0 ends the job. Any other state is ignored and the
			// loop reads on.
			if (state == 1) {
				// importing
				vData.step = info.getInt("step");
				if (vData.step == 1) {
					vData.progress_status = "正在下载...";// 步骤一：下载
				} else if (vData.step == 2) {
					vData.progress_status = "正在导入...";// 步骤二：导入
				}
				progress = info.getInt("current");
				total = info.getInt("total");
				if (total > 0 && progress > 0) {
					if (total > 1024 * 1024) {
						vData.progress_text = decfor.format(progress
								/ (1024 * 1024))
								+ "/"
								+ decfor.format(total / (1024 * 1024)) + "MB";
					} else {
						vData.progress_text = decfor.format(progress / 1024)
								+ "/" + decfor.format(total / 1024) + "KB";
					}
					vData.progress = (int) progress;
					vData.total = (int) total;
				} else {
					vData.progress_text = "";
				}
				vData.state = 1;
				// 更新界面
				if (endTime - startTime > 500) {
					FreshProgess();
					startTime = endTime;
				}
			} else if (state == 0) {
				// finished
				if (info.containsField("success")) {
					data.succes = info.getInt("success");
				}
				dealException();
				break;
			}
		}
		if (socket != null) {
			socket.closeSocket();
		}
		Remove();
	}

	/**
	 * Makes one request through mainApp.getBNData with opt 63 and the dictionary id, not through
	 * the thread's socket. On success, what 63 carries the files list with arg1 1; when there is
	 * no files list, it carries the whole reply tagged with the id and arg1 0. On failure it posts
	 * what 0 with the ok code in arg2. The thread is removed before the message is posted.
	 */
	public void CheckDictsSync() {
		BasicBSONObject backData = mainApp.getBNData(63,new String[] {"dict_id"},new String[] { data.voiceid},null,null);
		int ok = backData.getInt("ok");
		Message message = new Message();
		if (ok == 1) {
			//handler通知UI前台
			message.what = 63;
			if(backData.get("files")!=null){
				message.obj = backData.get("files");
				message.arg1=1;
			}else{
				backData.append("id",data.voiceid);
				message.obj =backData;
				message.arg1=0;
			}

		} else {
			message.what = 0;
			message.obj = backData.getString("error");
			message.arg2=ok;
		}
		Remove();
		Handler h = handler;
		if (h != null) h.sendMessage(message);
}
	private void BookRefresh() {
		if (socket == null) {
			socket = new SocketClient(mainApp);
		}
		// Start time for the 500 ms throttle on stepped progress, so the first stepped reply posts
		// only once 500 ms have passed since the request.
		long st = System.currentTimeMillis();

		BasicBSONObject SendOut = new BasicBSONObject();
		SendOut.append("opt", 23);

		SendOut.append("dict_id", data.voiceid);
		data.importVoice = 2;

		// Either a file selection or a whole resource type is requested, never both.
		if(data.files!=null){
			SendOut.append("file", data.files);
		}else{
			SendOut.append("type", data.type);//4:音频
		}

		socket.OutputMessage(BSON.encode(SendOut));
		BasicBSONObject info;
		while (flag) {
			info = socket.ReadMessage();
			if (info == null) {
				dealException();
				// socket和线程异常中断
				break;
			}
			if (info.getInt("ok") != 1) {
				dealException();
				break;
			}
			// Every reply's state is copied into data.state before anything else, including the
			// final reply.
			mstate = info.getInt("state");
			data.state = mstate;

			// A success field ends the job whatever its state, after the result is stored.
			if (info.containsField("success")) {
				data.succes = info.getInt("success");
				dealException();
				break;
			}
			// Stepped replies report download (step 1) or import (step 2) progress, read as
			// doubles.
			if(info.containsField("step")&&info.getInt("step")>0){
				data.step = info.getInt("step");
				
				 mcurrentProgress = info.getDouble("current");
				 mtotal = info.getDouble("total");
				 if (data.step == 1) {
					data.text_status = "正在下载...";// 步骤一：下载
				} else if (data.step == 2) {
					data.text_status = "正在导入...";// 步骤二：导入
				}
				if (mcurrentProgress > 0 && mtotal > 0) {
					if (mtotal > 1024 * 1024) {
						// 1M=1048576bytes
						data.down_progress_text = decfor.format(mcurrentProgress
								/ (1024 * 1024))
								+ "/"
								+ decfor.format(mtotal / (1024 * 1024))
								+ "MB";
					} else {
						// 1024bytes=1KB
						data.down_progress_text = decfor.format(mcurrentProgress / 1024)
								+ "/" + decfor.format(mtotal / 1024) + "KB";
					}
				} else {
					data.down_progress_text = "";
					mcurrentProgress = 0;
					mtotal = 0;
				}
				long et = System.currentTimeMillis();
				if (et - st > 500) {
					st = et;
					FreshProgess();
				} 
			}else{
				// In file mode, only stepped replies update progress. A state 0 reply without a
				// step still ends this loop below.
				if(data.files!=null && mstate != 0)continue;
				// Non-stepped state 1 posts on every reply, with no 500 ms throttle, and its
				// status text depends on data.type 1 to 4.
				if (mstate == 1) {
					data.step = 1;

					if (data.type == 1) {
						data.text_status = "正在下载目录...";
					} else if (data.type == 2) {
						data.text_status = "正在下载词条...";
					} else if (data.type == 3) {
						data.text_status = "正在下载图片...";
					} else if (data.type == 4) {
						data.text_status = "正在下载音频...";
					}
					mtotal = info.getDouble("total");
					mcurrentProgress = info.getDouble("current");
					
					if (mcurrentProgress > 0 && mtotal > 0) {
						if (mtotal > 1024 * 1024) {
							// 1M=1048576bytes
							data.down_progress_text = 
									decfor.format(mcurrentProgress/ (1024 * 1024))
									+ "/"
									+ decfor.format(mtotal / (1024*1024))
									+ "MB";
						} else {
							// 1024bytes=1KB
						data.down_progress_text = decfor.format(mcurrentProgress/ 1024)
									+ "/" + decfor.format(mtotal / 1024) + "KB";
						}

					} else {
						data.down_progress_text = "";
						mcurrentProgress = 0;
						mtotal = 0;
					}
					FreshProgess();
					
				} else if (mstate == 0) {// 0异常退出
					dealException();
					break;
				}
			}
		}
		Remove();// 移除当前线程
		if (socket != null) {
			socket.closeSocket();
		}
	}

	/**
	 * Sends the import request. If the server returns an info object, it posts that via
	 * dictImport, resends with goon=1, and reads opt 74 progress until an opt 43 or 85 reply
	 * arrives.
	 */
	public void importDicts(VoiceData mdata) {
		if (socket == null) {
			socket = new SocketClient(mainApp);
		}
		BasicBSONObject obj = null;
		BasicBSONObject outObj = new BasicBSONObject();
		
		int import_opt=43;
		if(actionFlag==3){
			import_opt=85;
		}
		outObj.append("opt",import_opt);
		//更新词典时
		if(import_opt == 85){
			outObj.append("dict_id", data.voiceid);
		}
		outObj.append("path",mdata.path);
		outObj.append("limit",0.05F);
		socket.OutputMessage(BSON.encode(outObj));
		obj = socket.ReadMessage();
		// No reply: the thread is removed and closed without any UI message.
		if (obj == null) {
			// 服务器异常崩溃处理
			Remove();
			//关掉socket
			socket.closeSocket();
		} else {
			int ok = obj.getInt("ok");
			//导入词典成功
			if (ok == 1 && mdata != null) {
				// exists, dict_id and name come from the top level of the reply, not from info.
				// The id is stored so that breakDownLoad can cancel with opt 24.
				BasicBSONObject info = (BasicBSONObject) obj.get("info");
				if (info != null) {
					//存在标志
					int exists = obj.getInt("exists");
					//ID用于取消导入
					mdata.voiceid = obj.getString("dict_id");
					mdata.name = obj.getString("name");
					mdata.exists = exists;
					mdata.importVoice = 1;
					info.append("path", mdata.path);
					dictImport(info);
					// outObj still holds opt, path, limit and, for opt 85, dict_id, so the resend
					// repeats them with goon=1.
					outObj.append("goon", 1);
					socket.OutputMessage(BSON.encode(outObj));
					while (flag) {
						obj = socket.ReadMessage();
						// Lost connection: importException gets null, so the error message has
						// arg2 0 and no error text.
						if (obj == null) {
							// socket和线程异常中断
							flag = false;
							//需要显示，失败了
							Remove();
							importException(obj);
							break;
						} else {
							int obj_ok = obj.getInt("ok");
							if (obj_ok == 1) {
								int opt =-1;
								if(obj.containsField("opt")){
									opt=obj.getInt("opt");
								}
								// opt 74 is progress; replies without current and total are
								// skipped. When importDicts is given the data field, as run does,
								// dictRefreshProgress then overwrites the step read here with 2.
								if (opt == 74) {
									//更新界面，
								if(obj.containsField("current")&&obj.containsField("total")){
									 mcurrentProgress = obj.getDouble("current");
									 mtotal = obj.getDouble("total");
									 mdata.step = obj.getInt("step");
									 mdata.text_status = "正在导入...";// 步骤二：导入
									 if (mcurrentProgress > 0 && mtotal > 0) {
											if (mtotal > 1024 * 1024) {
												// 1M=1048576bytes
												mdata.down_progress_text = 
														decfor.format(mcurrentProgress / (1024 * 1024))
														+ "/"
														+ decfor.format(mtotal / (1024 * 1024))
														+ "MB";
											} else {
												// 1024bytes=1KB
												mdata.down_progress_text = 
														decfor.format(mcurrentProgress / 1024)
														+ "/" + decfor.format(mtotal / 1024) + "KB";
											}
										} else {
											mdata.down_progress_text = "";
											 mcurrentProgress = 0;
											 mtotal = 0;
										}
										dictRefreshProgress(opt);
								}
							} else if(opt==43||opt==85){
									mainApp.mainLog(5, TAG, "====>>>opt==43 object="+obj.toString());
									if(obj.containsField("groupid")){
										data.groupid=obj.getString("groupid");
									}
									dictRefreshProgress(opt);
									flag=false;
								}
							} else {
								flag = false;
								importException(obj);
								break;
							}
						}
					}
					Remove();
					socket.closeSocket();
				} else {
					// This runs on the worker thread.
					Remove();
					socket.closeSocket();
					mainApp.getToast("操作失败!").show();
				}
			} else {//导入失败
				// Code -23 gets its own toast; other failure codes end without one.
				if (ok == -23) {
					mainApp.getToast("该资源包不属于该词典").show();
				}
				Remove();
				socket.closeSocket();
			}
		}

	}

	/**
	 * Posts what 43 with the info object and data.exists in arg2; nothing is sent when no handler
	 * is set.
	 */
	public void dictImport(BasicBSONObject object) {
		Handler h = handler;
		if (h == null) return;
		Message msg = h.obtainMessage();
		msg.what = 43;// downed
		msg.obj = object;
		msg.arg2 = data.exists;
		msg.sendToTarget();
	}
	/**
	 * Posts what -74. Its obj holds the dictionary id, its cover and, when given, the server error
	 * text; arg2 is the reply's ok code, or 0 when obj is null.
	 */
	public void importException(BasicBSONObject obj) {
		Handler h = handler;
		if (h == null) return;
		Message msg = h.obtainMessage();
		msg.what = -74;// error
		BasicBSONObject objData=new BasicBSONObject();
		objData.append("id", data.voiceid);
		objData.append("cover",data.cover);
		// obj is null when the connection was lost
		int ok=obj != null ? obj.getInt("ok") : 0;
		msg.arg2 = ok;
		if(obj != null && obj.containsField("error")){
			objData.append("error",obj.getString("error"));
		}
		msg.obj=objData;
		msg.sendToTarget();
		mainApp.mainLog(5, TAG, "message="+msg.toString());
	}
	/**
	 * Posts what 11 with data after copying the progress doubles into it truncated to int, so
	 * 1536.7 becomes 1536. Opt 43 or 85 marks success, and opt 74 sets step 2.
	 */
	public void dictRefreshProgress(int opt) {
		// Uses a new Message sent through sendMessage rather than obtainMessage; nothing is sent
		// once the handler has been removed.
		Message msg = new Message();
		msg.what = 11;
		data.current=(int) mcurrentProgress;
		data.total=(int) mtotal;
		data.hava_save=false;
		if (opt == 43||opt==85) {
			data.succes = 1;
		} else if(opt == 74) {
			
			data.step=2;
			
		}
		msg.obj = data;
		Handler h = handler;
		if (h != null) h.sendMessage(msg);
		
	}
	
	
	/**
	 * Asks the server to cancel through mainApp.sendMsg rather than this thread's socket. Types 0
	 * and 3 send opt 24 with dict_id, types 1, 2, 4 and 5 send opt 54 with mp3_id, and any other
	 * type sends an empty object. The thread is then removed from the pool and list.
	 */
	public void breakDownLoad() {
		BasicBSONObject obj = new BasicBSONObject();
		switch (OfflineType) {
		case 0:
			obj.append("opt", 24);
			obj.append("dict_id", data.voiceid);
			break;
		case 1:
			obj.append("opt", 54);
			obj.append("mp3_id", data.voiceid);
			break;
		case 2:
			obj.append("opt", 54);
			obj.append("mp3_id", data.voiceid);
			break;
		case 3:
			obj.append("opt", 24);
			obj.append("dict_id", data.voiceid);
			break;
		case 4:
			obj.append("opt", 54);
			obj.append("mp3_id", data.voiceid);
			break;
		case 5:
			obj.append("opt", 54);
			obj.append("mp3_id", data.voiceid);
			break;
		default:
			break;
		}

		mainApp.sendMsg(BSON.encode(obj));
		Remove();
	}

	/**
	 * ThreadPoolExecutor.remove drops only a task still waiting in the queue, so a running thread
	 * is taken out of threads only. Both removals do nothing when the thread is absent, so the
	 * repeated calls the jobs make have no further effect.
	 */
	public void Remove() {
		OfflineDownThreadPool.pool.remove(this);	
		OfflineDownThreadPool.threads.remove(this);
	}

	/**
	 * Posts what 3 with data only while data.had_save is true. When total is positive and progress
	 * has reached it, had_save is cleared first, so that post is the last until the flag is set
	 * again. For type 0 it first copies mstate and the double progress into data.
	 */
	private void FreshProgess() {
		if (handler!= null) {
			msg = handler.obtainMessage();
			msg.obj = data;
			msg.what = 3;
			if(OfflineType==0){
				data.state = mstate;
				data.current=(int) mcurrentProgress;
				data.total=(int) mtotal;	
			}
			if (data.had_save) {
				if(data.total>0&& data.progress ==data.total){
					data.had_save = false;
				}
				msg.sendToTarget();
			}
		}
	}

	/**
	 * Ends the job for both errors and normal completion. It clears flag, sets had_save, and posts
	 * what 1 with arg2 0 and no obj unless data.succes is 1. In that case obj is data, and what is
	 * 0 for types 0 to 2 (type 0 also clears mainApp.Isdictchecked) or 1 for types 3 and up.
	 */
	public void dealException() {
		flag = false;
		data.had_save = true;

		if (handler!= null) {
			msg = handler.obtainMessage();
			msg.what = 1;
			msg.arg2=0;
			if (data.succes==1) {
				msg.obj = data;
				if(OfflineType<3){
					msg.what = 0;
					if( OfflineType==0)
					mainApp.Isdictchecked=false;
				}else{
					msg.what=1;
				}	
			}
			msg.sendToTarget();
		}
		Remove();
	}
	
	
}
