/*
 * Synchronises a list of word-book ids with the server over a separate SocketClient and exposes
 * progress through public fields. For each id it sends a start-sync request, then reads replies
 * until one reports completion, an error, or a stop request. Progress replies carry step, current
 * and total, which fill progress and proText before message 17 is posted. Other threads steer the
 * sync through isbreak and ISbreakAll, and attach or detach the UI Handler with SetHandler and
 * RemoveHandler. The thread stays registered in mainApp.notethread while it runs, and after the
 * loop it drains the socket until an opt 306 reply arrives, then closes it.
 */
package com.altavel.mwdao.tools.thread;

import android.os.Handler;
import android.os.Message;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;
import com.altavel.mwdao.ui.MainInterface;
import com.altavel.mwdao.ui.dialog.ShowMessageDialog;

import java.util.ArrayList;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class SynNotesThread extends Thread{
	/**
	 * With only isbreak set, the current book is interrupted and the next one starts, because
	 * isbreak is reset. With ISbreakAll also set, isbreak stays true and the outer loop stops.
	 */
	public  boolean ISbreakAll = false;//强制停止整个下载
	public  boolean isbreak = false;//强制停止
	MainInterface activity;//上次时的界面
	public String CurNoteid = "";//当前下载生词本ID
	public int progress = 0;//当前下载进度
	public String proText= "";//当前下载进度说明
	public String uplogtext= "";//上传用户日志
	public String downlog= "";//下载用户日志
	public String downnote= "";//下载用户生词
	public ArrayList<String> notelist;//需要下载的生词本ID列
	public ArrayList<String> Oknotelist =new ArrayList<String>();//已下载生词本ID列
	private boolean IsEnd = false;
	public Handler handler = null;
	public RemwordApp mainApp ;
	public boolean IsLimit = false;
	/**
	 * Holds the last total seen, so a book's completion message may carry an earlier book's total,
	 * or 0 if no progress reply arrived at all.
	 */
	private int total = 0;
	public String Limitstr = "";
	SocketClient upnotesocket = null;//上传日志用
	
	public SynNotesThread(RemwordApp mApp , ArrayList<String> list,MainInterface activity01){
		this.mainApp=mApp;
		this.notelist =list;
		this.activity = activity01;
		uplogtext = mainApp.getString(R.string.upnotelog);
		downlog = mainApp.getString(R.string.downnotelog);
		downnote= mainApp.getString(R.string.downnotetext);
	}
	//同步生词本
	public void run() {
		super.run();
		mainApp.notethread.add(this);//添加记录线程
		try {
		upnotesocket = new SocketClient(mainApp);//使用单独的连接
		int size = notelist.size();
		
		for(int i=0;i<size;i++){
			if(!isbreak){//停止操作
		        CurNoteid = notelist.get(i);//当前下载生词本ID
		        BasicBSONObject basicBSONObject = new BasicBSONObject();// 开始同步请求
		        basicBSONObject.append("opt", mainApp.PACKET_TYPE_START_SYNC_BOOK_DATA);
		        basicBSONObject.append("book_id", CurNoteid);
		        upnotesocket.OutputMessage(BSON.encode(basicBSONObject));
				boolean state = true;
				while(state){//先上传，后下载
					if(isbreak){
						// Tells the service to abort this book's sync before leaving the read
						// loop.
						mainApp.getBNData(mainApp.INTERRUPT_NOTES_SYNC, new String[] { "book_id" }, new String[] { CurNoteid }, null, null);
						if (!ISbreakAll) {
							isbreak = false;
						}
						break;
					}
					BasicBSONObject object = upnotesocket.ReadMessage();// 读取服务器返回
					// opt 306 marks the end of the whole session; once it has been seen, the drain
					// after the loop is skipped.
					if(object.getInt("opt")==306){
						IsEnd = true;//表示已经完成一次
					}
					if(object.getInt("ok")>0){
						// ok 1 with state 0 finishes this book: its id goes into Oknotelist and
						// message 19 carries "id,total".
						if(object.getInt("ok") == 1&&object.getInt("state")==0){//当前生词本同步完成
							Oknotelist.add(notelist.get(i));
							// handler is copied to a local first because RemoveHandler may null
							// the field from another thread between the check and the send.
							Handler h = handler;
							if(h!=null){
								Message msg = new Message();
								msg.what = 19;
							    msg.obj = CurNoteid+","+total;
							    h.sendMessage(msg);
							}
							break;
						}else{
						total = object.getInt("total");
						int curent = object.getInt("current");
						if(total>0){
						// current is clamped to total so progress never exceeds 100; for example,
						// current 30 of total 120 gives 30*100/120 = 25.
						if(curent>total){
							curent=total;
						}
						progress = curent*100/total;
						// step picks the text template, and [0] and [1] are replaced by current
						// and total; any other step value keeps the previous text.
						if (object.getInt("step")==1) {//上传日志
							proText = uplogtext.replace("[0]", curent+"");
							proText = proText.replace("[1]", total+"");
						}else if (object.getInt("step")==2) {//下载日志
							proText = downlog.replace("[0]", curent+"");
							proText = proText.replace("[1]", total+"");
						}else if (object.getInt("step")==3) {//下载生词
							proText = downnote.replace("[0]", curent+"");
							proText = proText.replace("[1]", total+"");
						}
						mainApp.mainLog(5,"synnote",progress+"\n"+proText);
						Handler h = handler;
						if(h!=null)h.sendEmptyMessage(17);
						}
						}
					}else{
						// ok -100 sets isbreak, so the outer loop stops at the next book. Limitstr
						// falls back to the viplimit string when the error text is missing or
						// shorter than four characters.
						if(object.getInt("ok") == -100){
							isbreak = true;
							IsLimit = true;
							Limitstr = object.getString("error");
							if(Limitstr==null||Limitstr.length()<4){
								Limitstr = mainApp.getString(R.string.viplimit);
							}
						}
						// Any ok of 0 or below ends this book's read loop; only -100 also stops
						// the remaining books.
						break;//如果返回错误，断开循环
					}
				}
			}else{
				break;//中断跳出整个循环
			}
		}
		Handler h = handler;
		// This empty message 19 signals the end of the book loop, unlike the per-book 19 that
		// carries an obj.
		if(h!=null)h.sendEmptyMessage(19);
		if(!IsEnd){
			// Keeps reading, with a 10 ms pause between reads, until a reply with opt 306 arrives;
			// the loop has no other exit.
			BasicBSONObject object = upnotesocket.ReadMessage();
			while (object.getInt("opt")!=306) {
				try{
				sleep(10);
				}catch (Exception e) {
				}
				object = upnotesocket.ReadMessage();
			}
			mainApp.mainLog(5, "306", object+"");
		}
		
        if(upnotesocket!=null){
		upnotesocket.closeSocket();
        upnotesocket = null;
        }
        // On a limit stop, a purchase dialog is shown on the UI thread and the activity's handler
        // gets 29; with no activity, only a toast appears. Otherwise message 104 is posted.
        if(IsLimit){
        	final MainInterface act = activity;
        	if(act!=null){
        		act.runOnUiThread(new Runnable() {
					public void run() {
						ShowMessageDialog buy=new ShowMessageDialog(act, Limitstr, mainApp.getString(R.string.taobaopay), mainApp);
						buy.show();	
						act.handler.sendEmptyMessage(29);
						}
						});
        	}else{
        		mainApp.getToast(mainApp.getString(R.string.synnoteerror)).show();
        	}
        }else{
		h = handler;
		if (h != null) {
			h.sendEmptyMessage(104);
		}
        }
		mainApp.notethread.remove(this);
		h = handler;
		// Message 20 is skipped after any stop or limit, since isbreak is still true in those
		// cases.
		if (h != null&&!isbreak) {
			h.sendEmptyMessage(20);
		}
		IsEnd = false;
		} finally {
			// Closes the socket and unregisters the thread even when an exception ends run early;
			// the socket is not closed again when the normal path already nulled the field.
			if(upnotesocket!=null){
				upnotesocket.closeSocket();
				upnotesocket = null;
			}
			mainApp.notethread.remove(this);
		}
	}
	
	public void SetHandler(Handler notehandler){
		this.handler = notehandler;
	}
	
	/**
	 * Detaches the UI: queued progress messages (17) are dropped and later posts are skipped,
	 * while the sync itself keeps running.
	 */
	public void RemoveHandler(){
		if(handler!=null){
			handler.removeMessages(17);
			handler = null;
			activity = null;
		}
	}
	
}
