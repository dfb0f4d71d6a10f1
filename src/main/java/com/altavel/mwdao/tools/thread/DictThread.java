/*
 * Runs one dictionary request on a background thread and reports the outcome to a Handler. The
 * caller sets dictAction and fills the public data object, then starts the thread. run switches on
 * dictAction and calls one request method. That method builds a BSON request around an opt code,
 * sends it through mApp.sendMsg, mApp.getBNData or its own SocketClient, reads the reply's "ok"
 * field and posts a Message whose what, arg1, arg2 and obj encode the result. After the action,
 * run removes the thread from mApp.poollist and drops its app and handler references.
 */
package com.altavel.mwdao.tools.thread;

import android.os.Handler;
import android.os.Message;

import com.altavel.mwdao.bean.Dict;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;

import java.util.ArrayList;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

public class DictThread extends Thread {

	private final static String TAG = "DictThread";

	/**
	 * These constants are the dictAction values that run switches on. Several equal the opt code
	 * the matching method sends. get_dict_detail_info and get_dict_properties are also reused as
	 * Message.what values.
	 */
	private final static int get_local_dict_list = 1;

	private final static int get_cloud_spec_dict_list = 2;

	private final static int get_cloud_top_dict_list = 3;

	private final static int get_cloud_sort_list = 4;

	private final static int get_cloud_sort_dict_list = 5;

	private final static int get_mydict_dict_list = 6;

	private final static int check_local_dict = 7;

	private final static int get_dict_detail_info = 8;

	private final static int dict_detail_download = 9;

	private final static int get_dict_logo = 10;

	private final static int get_appoint_dict_update_info = 12;

	private final static int get_local_entry_list = 13;

	private final static int get_local_entry_category = 14;

	private final static int delete_local_dict = 15;

	private final static int sync_log = 16;

	private final static int reset_entry_status = 17;

	private final static int get_publisher_info = 18;

	private final static int get_cloud_entry_list = 19;

	private final static int get_learn_today = 20;

	private final static int bread_dict_update = 68;// 断开词典更新

	private final static int get_dict_properties = 28;

	private final static int get_source_list = 63;

	private final static int set_dict_entry_settings = 21; // 批量设置词典词条属性

	private final static int get_dict_entry_settings = 22;// 获取词典词条属性

	private final static int get_cloud_dict_category_list = 1041;// 获取云端词典分类

	private final static int get_cloud_dict_trends_list = 1042; // 获取云端词典专题

	private final static int dict_free_download = 1043; // 词典免费下载

	private final static int get_group = 422; // 获取分组信息

	private final static int get_plan_task_info = 1050; // 获取计划任务

	private final static int getTaskDetails = 1051; // 任务详情

	/**
	 * Defaults to -1, which matches no case. A thread started without setting it only does the
	 * cleanup at the end of run.
	 */
	public int dictAction = -1;

	/**
	 * Request parameters read by the action methods. It is public so the caller can fill it before
	 * start(). get_task_details appends "opt" to it and sends this object itself as the request.
	 */
	public BasicBSONObject data = null;

	private RemwordApp mApp = null;

	private Handler mHandler = null;

	/**
	 * Shared slot reused by every method. Each method obtains a fresh Message from mHandler before
	 * filling it, so no earlier values carry over.
	 */
	private Message message = null;

	/**
	 * data starts as an empty BasicBSONObject, so callers can append parameters without a null
	 * check.
	 */
	public DictThread(RemwordApp remwordApp, Handler handler) {
		super();
		this.mApp = remwordApp;
		this.mHandler = handler;
		this.data = new BasicBSONObject();
	}

	public void run() {

		switch (dictAction) {

		case get_local_dict_list: {
			// Before listing local dictionaries, each id queued in mApp.DictList is sent through
			// dictFreeDownLoad with type 2 and group "000". Each call posts its own result
			// message, so three queued ids give three messages before the list result.
			if (mApp.DictList.size() > 0) {
				for (String dict_id : mApp.DictList) {
					mApp.mainLog(
							5,
							TAG,
							"DictList : " + mApp.DictList.size()
									+ ",  dict_id : " + dict_id);
					dictFreeDownLoad(dict_id, 2, "000");
				}
				// removeAll with the list itself empties it. It runs after the loop because
				// removing inside a for-each over the same ArrayList would throw
				// ConcurrentModificationException.
				mApp.DictList.removeAll(mApp.DictList);
			}
			getLocalDictList();
			break;
		}

		case get_cloud_spec_dict_list: {
			getCloudSpecDictList();
			break;
		}

		case get_cloud_top_dict_list: {
			getCloudTopDictList();
			break;
		}

		case get_cloud_sort_list: {
			getCloudSortList();
			break;
		}

		case get_cloud_sort_dict_list: {
			getCloudSortDictList();
			break;
		}

		case get_mydict_dict_list: {
			getMyDicyList();
			break;
		}

		case check_local_dict: {
			checkDictUpdate();
			break;
		}

		case get_dict_detail_info: {
			getDictDetailInfo();
			break;
		}

		case get_dict_logo: {
			getLogo();
			break;
		}

		case get_appoint_dict_update_info: {
			checkUpdate();
			break;
		}

		case get_local_entry_list: {
			getLocalEntryList();
			break;
		}

		case get_local_entry_category: {
			getLocalEntryCategory();
			break;
		}

		case delete_local_dict: {
			deleteLocalDict();
			break;
		}

		case sync_log: {
			syncLog();
			break;
		}

		case reset_entry_status: {
			resetEntryStatus();
			break;
		}

		case get_publisher_info: {
			getPublisherInfo();
			break;
		}

		case get_cloud_entry_list: {
			// The caller supplies both the fetch mode and the opt code in data, so one action
			// serves several entry opcodes.
			getCloudEntryList(data.getInt("type"), data.getInt("opt"));
			break;
		}

		case get_learn_today: {
			getLearnToday();
			break;
		}

		case set_dict_entry_settings: {
			setDictEntrySetting();
			break;
		}

		case get_dict_entry_settings: {
			getDictEntrySetting();
			break;
		}

		case bread_dict_update: {
			breakUpdate();
			break;
		}

		case get_dict_properties: {
			// The result is posted by getLocalListInfo itself; the boolean it returns is ignored
			// here.
			getLocalListInfo(data.getString("dict_id"));
			break;
		}

		case get_source_list: {
			getSourceList();
			break;
		}

		case get_cloud_dict_category_list: {
			getCloudDictCategoryList();
			break;
		}

		case get_cloud_dict_trends_list: {
			getCloudDictTrendsList();
			break;
		}

		case dict_free_download: {
			// The dict id, download type and group id all come from data, unlike the fixed type 2
			// and group "000" used when draining mApp.DictList.
			dictFreeDownLoad(data.getString("dict_id"), data.getInt("type"),
					data.getString("groupid"));
			break;
		}

		case get_group: {
			getGroup();
			break;
		}
		case get_plan_task_info:
			getPlanTaskInfo();
			break;
		case getTaskDetails:
			get_task_details();
			break;
		default:
			break;

		}

		// Runs after every branch, including default. The action methods run synchronously before
		// this point, so they still see a non-null handler and app.
		mApp.poollist.remove(this);
		mHandler = null;
		mApp = null;
	}

	/**
	 * Appends opt 1051 to data and sends the whole object. The list is posted with what 4 only
	 * when ok is positive and a list is present; otherwise nothing is posted.
	 */
	private void get_task_details() {
		data.append("opt", getTaskDetails);
		BasicBSONObject temp = mApp.sendMsg(BSON.encode(data));
		mApp.mainLog(5, TAG, temp + "");
		if (temp.getInt("ok") > 0) {
			BasicBSONList mBasicBSONList = (BasicBSONList) temp.get("list");
			if (mBasicBSONList != null) {
				Message msg = mHandler.obtainMessage();
				msg.what = 4;
				msg.obj = mBasicBSONList;
				msg.sendToTarget();
			}
		}

	}

	/**
	 * Type 3 adds the string parameter "id"; every type also sends "type". On success, type 1
	 * posts what 8 with the whole reply and arg1 set to the type, type 2 posts what 1002 with the
	 * list, and type 3 posts what 2 with the whole reply. Any other type is posted with what left
	 * at its obtained value.
	 */
	private void getPlanTaskInfo() {
		int type = data.getInt("type");
		BasicBSONObject object = null;

		if (type == 3) {
			object = mApp.getBNData(get_plan_task_info, new String[] { "id" },
					new String[] { data.getString("id") },
					new String[] { "type" }, new int[] { data.getInt("type") });
		} else {
			object = mApp.getBNData(get_plan_task_info, null, null,
					new String[] { "type" },
					new int[] { data.getInt("type") });
		}

		mApp.mainLog(5, TAG, object.toString());
		message = mHandler.obtainMessage();
		if (object.getInt("ok") == 1) {
			if (type == 1) {
				message.what = get_dict_detail_info;
				message.obj = object;
				message.arg1 = data.getInt("type");
			} else if (type == 2) {
				message.what = 1002;
				message.obj = object.get("list");
			} else if (type == 3) {
				message.what = 2;
				message.obj = object;
			}
			message.sendToTarget();
		} else {
			// On failure, arg1 -1 marks the error and arg2 carries the requested type, so the
			// receiver knows which request failed.
			message.what = -1;
			message.arg1 = -1;
			message.arg2 = type;
			message.sendToTarget();
		}

	}

	private void resetEntryStatus() {

		// Sends the dict id with state fixed at 0 under the app's RESETDICTTYPE opcode.
		BasicBSONObject object = mApp.getBNData(mApp.RESETDICTTYPE,
				new String[] { "dict_id" },
				new String[] { data.getString("dict_id") },
				new String[] { "state" }, new int[] { 0 });
		mApp.mainLog(5, TAG, object.toString());
		if (mHandler != null) {
			// The empty message 9 is posted first, then 57 with the reply's ok code in arg2, both
			// to the same handler.
			mHandler.sendEmptyMessage(9);
			int ok = object.getInt("ok");
			message = mHandler.obtainMessage();
			message.what = 57;
			message.arg2 = ok;
			message.sendToTarget();
		}
	}

	/**
	 * 获取云端词条
	 * 
	 * @param type
	 *            获取模式
	 * @param opt
	 *            请求的操作码
	 */
	public void getCloudEntryList(int type, int opt) {
		BasicBSONObject object = null;
		// Only types 1 and 2 build a request, so callers must pass one of them. Type 1 sends the
		// dict id and type. Type 2 adds skip and limit paging, plus group_id taken from parentID
		// when one is set.
		if (type == 1) {
			mApp.mainLog(5, TAG,
					"opt=" + opt + "dict_id" + data.getString("dict_id"));
			object = mApp.getBNData(opt, new String[] { "dict_id" },
					new String[] { data.getString("dict_id") },
					new String[] { "type" }, new int[] { type });
		} else if (type == 2) {
			if (data.getString("parentID") != null) {
				object = mApp.getBNData(
						opt,
						new String[] { "dict_id", "group_id" },
						new String[] { data.getString("dict_id"),
								data.getString("parentID") }, new String[] {
								"type", "skip", "limit" }, new int[] { type,
								data.getInt("skip"), data.getInt("limit") });

			} else {
				object = mApp.getBNData(opt, new String[] { "dict_id" },
						new String[] { data.getString("dict_id") },
						new String[] { "type", "skip", "limit" }, new int[] {
								type, data.getInt("skip"), data.getInt("limit") });
			}
		}
		int ok = object.getInt("ok");
		mApp.mainLog(5, TAG, "opt=" + opt + "云端词条object:" + object);
		Message msg = mHandler.obtainMessage();
		// A type 1 success posts what 3 when the list is empty, or 5 with the list. A type 2
		// success posts 4 with the list. Any other outcome posts 0 with the ok code boxed in obj
		// rather than in arg2.
		if (ok == 1 && type == 1) {
			ArrayList<BasicBSONObject> theList = (ArrayList<BasicBSONObject>) object
					.get("list");
			if (theList.size() == 0) {
				msg.what = 3;
				msg.sendToTarget();
			} else {
				msg.obj = theList;
				msg.what = 5;
				msg.sendToTarget();
			}
		} else if (ok == 1 && type == 2) {
			msg.what = 4;
			msg.obj = object.get("list");
			msg.sendToTarget();
		} else {
			msg.what = 0;
			msg.obj = ok;
			msg.sendToTarget();
		}
	}

	// 删除本地词典
	public void deleteLocalDict() {

		// Before the delete request, any running download of the same dictionary is stopped. The
		// loop scans DownDictRecord.threads and calls closeSync on the first match only. data must
		// hold a dict_id, because id.equals is called on it.
		String id = data.getString("dict_id");
		int size = DownDictRecord.threads.size();
		for (int i = 0; i < size; i++) {
			DownDictThread thread = DownDictRecord.threads.get(i);
			if (id.equals(thread.data.id)) {
				thread.closeSync();
				break;
			}
		}
		// The delete request carries only the dict id and no integer parameters.
		BasicBSONObject object = mApp.getBNData(
				1024, new String[] { "dict_id" },
				new String[] { data.getString("dict_id") }, null, null);
		mApp.mainLog(5, TAG, object.toString());
		int ok = object.getInt("ok");
		if (mHandler != null) {
			message = mHandler.obtainMessage();
			// The presence of "redirect" alone selects what 7 instead of -1; its value is never
			// read. arg2 carries ok and obj carries the deleted id.
			if (data.containsField("redirect")) {
				message.what = 7;
			} else {
				message.what = -1;
			}
			message.arg2 = ok;
			message.obj = id;
			message.sendToTarget();
		}
	}

	/**
	 * 根据词典ID获取分类
	 */
	public void getLocalEntryCategory() {
		BasicBSONObject object = null;
		// A parent of "-1" means the top level, so the parent field is left out; recursion is
		// always 0. Example: parent "-1" sends only dict_id and recursion, while parent "12" also
		// sends parent "12".
		if (!"-1".equals(data.getString("parent"))) {
			object = mApp.getBNData(
					8,
					new String[] { "dict_id", "parent" },
					new String[] { data.getString("dict_id"),
							data.getString("parent") },
					new String[] { "recursion" }, new int[] { 0 });
		} else {
			object = mApp.getBNData(8,
					new String[] { "dict_id" },
					new String[] { data.getString("dict_id") },
					new String[] { "recursion" }, new int[] { 0 });
		}
		mApp.mainLog(5, TAG, "opt=8: " + object.toString());
		int ok = object.getInt("ok");
		message = mHandler.obtainMessage();
		// A success with an empty list posts what 2 with arg2 2. A non-empty list posts 8 with
		// arg1 taken from the reply's online field. A success without a list posts nothing.
		if (ok == 1) {
			BasicBSONList tempList = (BasicBSONList) object.get("list");
			if (tempList != null) {
				if (tempList.size() == 0) {
					message.what = 2;
					message.arg2 = 2;
					message.sendToTarget();
				} else {
					message.obj = object.get("list");
					message.what = 8;
					message.arg1 = object.getInt("online");
					message.sendToTarget();
				}
			}
		} else {
			message.what = 0;
			message.arg2 = ok;
			message.obj = object.getString("error");
			message.sendToTarget();
		}

	}

	/**
	 * 获取本地词条
	 */
	public synchronized void getLocalEntryList() {
		// Builds the opt 10 request. tree_id, order and name are added only when present. pos is
		// added only when it is 0 or more, because getInt with default -1 treats a missing pos as
		// absent.
		BasicBSONObject obj = new BasicBSONObject();
		obj.append("opt", 10);
		obj.append("dict_id", data.getString("dict_id"));
		obj.append("state", data.getInt("state"));
		if (data.getString("tree_id") != null)
			obj.append("tree_id", data.getString("tree_id"));
		if (data.containsField("order"))
			obj.append("order", data.getInt("order"));
		obj.append("skip", data.getInt("skip"));
		obj.append("limit", data.getInt("limit"));
		if (data.getInt("pos", -1) > -1)
			obj.append("pos", data.getInt("pos"));
		if (data.getString("name") != null)
			obj.append("name", data.getString("name"));
		BasicBSONObject object = mApp.sendMsg(BSON.encode(obj));
		mApp.mainLog(5, TAG, "获取到数据" + object.toString());
		int ok = object.getInt("ok");
		// A success posts what 10 with the list, or nothing when the list is missing. Every other
		// ok posts what 0 with arg1 10, so the receiver can tell which request failed, and arg2
		// set to the code.
		switch (ok) {
		case 1:
			BasicBSONList list = (BasicBSONList) object.get("list");
			if (list != null) {
				mApp.mainLog(5, TAG, "size : " + list.size());
				message = mHandler.obtainMessage();
				message.obj = object.get("list");
				message.what = 10;
				message.sendToTarget();
			}
			break;

		default:
			message = mHandler.obtainMessage();
			message.what = 0;
			message.arg1 = 10;
			message.arg2 = ok;
			message.obj = object.getString("error");
			message.sendToTarget();
			break;
		}
	}

	/**
	 * 判断本地是否存在该词典
	 */
	public boolean getLocalListInfo(String dict_id) {
		// A null id returns false with no request and no message. Otherwise opt 28 is sent:
		// success posts what 28 with the info object and returns true, failure posts -28 with the
		// id. getDictDetailInfo also calls this, so that path posts an extra message.
		boolean haveDict = false;
		if (dict_id == null) {
			return haveDict;
		}
		BasicBSONObject object = mApp.getBNData(
				28, new String[] { "dict_id" },
				new String[] { dict_id }, null, null);
		mApp.mainLog(5, dict_id, object.toString());
		int ok = object.getInt("ok");
		Message msg = mHandler.obtainMessage();
		if (ok == 1) {
			haveDict = true;
			msg.what = get_dict_properties;
			msg.obj = object.get("info");
			msg.sendToTarget();
		} else {
			msg.what = -get_dict_properties;
			msg.obj = dict_id;
			msg.sendToTarget();
		}
		return haveDict;
	}

	public void checkDictUpdate() {

		mApp.mainLog(5, TAG, "---------------checkDictUpdate------------"
				+ "flag: " + data.getString("flag"));
		// Uses its own SocketClient instead of mApp.sendMsg and closes it once the reply arrives.
		// The group id defaults to "all" when the key is missing or null.
		SocketClient socket = new SocketClient(mApp);
		BasicBSONObject object = new BasicBSONObject();
		object.append("opt", 56);

		String groupid = null;

		if (data.containsField("groupid")) {
			groupid = data.getString("groupid");
		}

		mApp.mainLog(5, TAG, groupid + "");

		if (groupid == null) {
			groupid = "all";
		}
		object.append("groupid", groupid);
		BasicBSONObject object2 = socket.sendMsg(BSON.encode(object));
		mApp.mainLog(5, TAG, object2 + "");
		BasicBSONList list = (BasicBSONList) object2.get("dicts");

		socket.closeSocket();

		if (mHandler != null) {
			// Message 29 always reports ok in arg2. On success a second message, what 17, carries
			// the whole reply with arg2 29, which tells it apart from getLocalDictList's 17 with
			// arg2 17.
			message = mHandler.obtainMessage();
			message.what = 29;
			message.arg2 = object2.getInt("ok");
			message.sendToTarget();
			if (object2.getInt("ok") == 1) {
				message = mHandler.obtainMessage();
				message.what = 17;
				message.obj = object2;
				message.arg2 = 29;
				message.sendToTarget();
			}
		}
	}

	public void breakUpdate() {
		mApp.mainLog(5, TAG,
				"------------------------breakDictUpdate----------------------");
		// Sends opt 68 on a separate socket. The reply is only logged and no message is posted.
		SocketClient socket = new SocketClient(mApp);
		BasicBSONObject object = new BasicBSONObject();
		object.append("opt", 68);
		object = socket.sendMsg(BSON.encode(object));
		socket.closeSocket();
		mApp.mainLog(5, TAG, object.toString());
	}

	/**
	 * Sends opt 17 with the group id, defaulting to "all" as in checkDictUpdate. Only ok 1 posts a
	 * message: what 17 with the whole reply and arg2 17. Any failure is silent.
	 */
	private synchronized void getLocalDictList() {

		BasicBSONObject object = new BasicBSONObject();
		object.append("opt", 17);

		String groupid = null;

		if (data.containsField("groupid")) {
			groupid = data.getString("groupid");
		}
		if (groupid == null) {
			groupid = "all";
		}
		object.append("groupid", groupid);
		mApp.mainLog(5, TAG, "17-->" + object);
		BasicBSONObject object2 = mApp.sendMsg(BSON.encode(object));
		mApp.mainLog(5, TAG, object2.toString());
		int ok = object2.getInt("ok");
		switch (ok) {
		case 1:
			if (mHandler != null) {
				@SuppressWarnings("unused")
				BasicBSONList list = (BasicBSONList) object2.get("dicts");
				message = mHandler.obtainMessage();
				message.what = 17;
				message.obj = object2;
				message.arg2 = 17;
				message.sendToTarget();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends opt 1007 with no parameters. Success posts 1007 with the list. Failure posts -1 with
	 * arg1 1 to identify this request and arg2 set to the ok code.
	 */
	private synchronized void getCloudSpecDictList() {

		BasicBSONObject object = new BasicBSONObject();
		object.append("opt", 1007);
		BasicBSONObject object2 = mApp.sendMsg(BSON.encode(object));
		int ok = object2.getInt("ok");
		switch (ok) {
		case 1:
			if (mHandler != null) {
				BasicBSONList tempList = (BasicBSONList) object2.get("list");
				message = mHandler.obtainMessage();
				message.what = 1007;
				message.obj = tempList;
				message.sendToTarget();
			}
			break;
		default:
			message = mHandler.obtainMessage();
			message.what = -1;
			message.arg2 = ok;
			message.arg1 = 1;
			message.obj = object2.getString("error");
			message.sendToTarget();
			break;
		}
	}

	/**
	 * Sends opt 1017. Success posts 1017 with the list. Failure posts -1 with arg1 2 and carries
	 * no error text.
	 */
	private void getCloudTopDictList() {

		BasicBSONObject object = new BasicBSONObject();
		object.append("opt", 1017);
		BasicBSONObject object2 = mApp.sendMsg(BSON.encode(object));
		mApp.mainLog(5, TAG, "1017 object:" + object2);
		int ok = object2.getInt("ok");
		switch (ok) {

		case 1:
			message = mHandler.obtainMessage();
			message.what = 1017;
			message.obj = object2.get("list");
			message.sendToTarget();
			break;
		default:
			message = mHandler.obtainMessage();
			message.what = -1;
			message.arg2 = ok;
			message.arg1 = 2;
			message.sendToTarget();
			break;
		}
	}

	/**
	 * Sends the dict id and group id as strings and the type as an integer under opt 1043. Success
	 * posts what 7; failure posts 0 with the ok code and error text.
	 */
	private void dictFreeDownLoad(String dict_id, int type, String groupid) {
		BasicBSONObject object = mApp.getBNData(
				1043, new String[] { "dict_id",
						"groupid" }, new String[] { dict_id, groupid },
				new String[] { "type" }, new int[] { type });
		mApp.mainLog(5, dict_id,
				"group_id : " + groupid + ",  1043 object = " + object);
		int ok = object.getInt("ok");
		if (ok == 1) {
			message = mHandler.obtainMessage();
			message.what = 7;
			message.sendToTarget();
		} else {
			message = mHandler.obtainMessage();
			message.what = 0;
			message.arg2 = ok;
			message.obj = object.getString("error");
			message.sendToTarget();
		}
	}

	/**
	 * Sends opt 1002 with the parent category and branches on the list size. More than one entry
	 * posts 1002 with the list, and zero posts the empty message 6. Exactly one entry posts -6
	 * with a new object holding only that entry's id and desc. Example: a single {id:"a",
	 * desc:"b", count:3} yields -6 with {id:"a", desc:"b"}.
	 */
	private void getCloudSortList() {
		BasicBSONObject object = new BasicBSONObject();
		object.append("parent", data.getString("parent"));
		object.append("opt", 1002);
		BasicBSONObject object2 = mApp.sendMsg(BSON.encode(object));
		mApp.mainLog(5, TAG, "1002:object: " + object2);
		BasicBSONList list = (BasicBSONList) object2.get("list");
		int ok = object2.getInt("ok");
		switch (ok) {
		case 1:
			if (list.size() > 1) {
				message = mHandler.obtainMessage();
				message.what = 1002;
				message.obj = object2.get("list");
				message.sendToTarget();
			} else if (list.size() == 0) {
				mHandler.sendEmptyMessage(6);
			} else if (list.size() == 1) {
				BasicBSONObject object21 = (BasicBSONObject) list.get(0);
				BasicBSONObject stackobj = new BasicBSONObject();
				stackobj.append("id", object21.getString("id"));
				stackobj.append("desc", object21.getString("desc"));
				Message msg = mHandler.obtainMessage();
				msg.what = -6;
				msg.obj = stackobj;
				msg.sendToTarget();
			}
			break;
		default:
			message = mHandler.obtainMessage();
			message.what = -1;
			message.arg2 = ok;
			message.arg1 = 1002;
			message.obj = object2.getString("error");
			message.sendToTarget();
			break;
		}
	}

	private void getCloudSortDictList() {

		BasicBSONObject object = new BasicBSONObject();
		object.append("opt", 1008);
		// The parent value from data is sent as type_id, with skip and limit for paging.
		object.append("type_id", data.getString("parent"));
		object.append("skip", data.getInt("skip"));
		object.append("limit", data.getInt("limit"));
		BasicBSONObject temp = mApp.sendMsg(BSON.encode(object));
		mApp.mainLog(5, TAG, "1008>>object = " + temp);
		int ok = temp.getInt("ok");
		switch (ok) {
		case 1:
			message = mHandler.obtainMessage();
			message.what = 1008;
			message.obj = temp.get("list");
			message.sendToTarget();
			break;
		default:
			message = mHandler.obtainMessage();
			message.what = -1;
			message.arg2 = ok;
			message.obj = temp.getString("error");
			message.sendToTarget();
			break;
		}
	}

	private void getDictDetailInfo() {
		// On ok 1, getLocalListInfo runs first and posts its own what 28 or -28 message. Then the
		// info object gains a have_dict flag and is posted with what 1010. A success without info
		// is reported like a failure, with what 0.
		BasicBSONObject object = mApp.getBNData(1010,
				new String[] { "dict_id" },
				new String[] { data.getString("dict_id") }, null, null);
		int ok = object.getInt("ok");
		mApp.mainLog(5, TAG, "1010:object:" + object);
		switch (ok) {
		case 1:
			BasicBSONObject temp = (BasicBSONObject) object.get("info");
			boolean flag = getLocalListInfo(data.getString("dict_id"));
			if (temp == null) {
				message = mHandler.obtainMessage();
				message.what = 0;
				message.arg2 = ok;
				message.obj = object.getString("error");
				message.sendToTarget();
			} else {
				temp.append("have_dict", flag);
				message = mHandler.obtainMessage();
				message.what = 1010;
				message.obj = temp;
				message.sendToTarget();
			}
			break;
		default:
			message = mHandler.obtainMessage();
			message.what = 0;
			message.arg2 = ok;
			message.obj = object.getString("error");
			message.sendToTarget();
			break;
		}
	}

	private void getMyDicyList() {

		// Only ok 1 and -2 post anything. ok 1 posts 1031 with the list, and -2 posts -1 with arg1
		// 3 and arg2 -2. Other codes post no message.
		BasicBSONObject object = mApp.getBNData(1031,
				null, null, null, null);
		int ok = object.getInt("ok");
		mApp.mainLog(5, TAG, object.toString());
		switch (ok) {
		case 1:
			message = mHandler.obtainMessage();
			message.what = 1031;
			message.obj = object.get("list");
			message.sendToTarget();
			break;
		case -2:
			message = mHandler.obtainMessage();
			message.what = -1;
			message.arg2 = -2;
			message.arg1 = 3;
			message.sendToTarget();
			break;
		default:
			break;
		}
	}

	private void getPublisherInfo() {
		// Sends the user name with skip and limit. Success posts what 2 with the whole reply
		// rather than just a list.
		BasicBSONObject object = mApp.getBNData(1037,
				new String[] { "user" }, new String[] { data.getString("user") },
				new String[] { "skip", "limit" }, new int[] {
						data.getInt("skip"), data.getInt("limit") });
		mApp.mainLog(5, TAG, object.toString());
		int ok = object.getInt("ok");
		switch (ok) {
		case 1:
			message = mHandler.obtainMessage();
			message.what = 2;
			message.obj = object;
			message.sendToTarget();
			break;
		default:
			message = mHandler.obtainMessage();
			message.what = 0;
			message.obj = object.getString("error");
			message.arg2 = ok;
			message.sendToTarget();
			break;
		}
	}

	public void getLogo() {

		// int case, String url, String md5
		BasicBSONObject temp = new BasicBSONObject();

		// Requests the image by url and md5 under opt 408. aByte stays null unless ok is 1, and
		// getBitmapFromByte is still called, so the message may carry whatever that call returns
		// for null.
		temp.append("opt", 408);
		temp.append("url", data.getString("url"));
		temp.append("md5", data.getString("md5"));
		byte[] aByte = null;
		BasicBSONObject response = mApp.sendMsg(BSON.encode(temp));
		if (response.getInt("ok") == 1) {
			aByte = (byte[]) response.get("data");
			aByte = (byte[]) aByte;
		}

		message = mHandler.obtainMessage();
		// A positive "case" in data becomes the what code, so the caller can route several logo
		// loads apart. Otherwise 408 is used.
		if (data.containsField("case") && data.getInt("case") > 0) {
			message.what = data.getInt("case");
		} else {
			message.what = 408;
		}
		message.obj = mApp.getBitmapFromByte(aByte);
		message.sendToTarget();
	}

	// 检查更新
	public void checkUpdate() {
		BasicBSONObject object = new BasicBSONObject();
		BasicBSONObject object2 = new BasicBSONObject();
		// Does nothing unless data holds a Dict under "dict". opt 29 is sent with that
		// dictionary's id.
		Dict dict = (Dict) data.get("dict");
		if (dict != null) {
			object.append("opt", 29);
			object.append("dict_id", dict.id);
			object2 = mApp.sendMsg(BSON.encode(object));
			int ok = object2.getInt("ok");
			if (mHandler != null) {
				message = mHandler.obtainMessage();
				message.what = 12;
				// Success puts the reply's count in arg2. The codes -12, -2, -1 and -200 are
				// copied as is. Any other failure leaves arg2 at its obtained value while still
				// posting what 12.
				if (ok == 1) {
					message.arg2 = object2.getInt("count");
				} else if (ok == -12) {
					message.arg2 = -12;
				} else if (ok == -2) {
					message.arg2 = -2;
				} else if (ok == -1) {
					message.arg2 = -1;
				} else if (ok == -200) {
					message.arg2 = -200;
				}
				message.sendToTarget();
			}
		}
	}

	private void syncLog() {
		// Uses the app's SYNREADLOG opcode and posts 57 with ok in arg2 for every outcome, the
		// same what that resetEntryStatus posts.
		BasicBSONObject object = mApp.getBNData(mApp.SYNREADLOG,
				new String[] { "dict_id" },
				new String[] { data.getString("dict_id") }, null, null);
		mApp.mainLog(5, TAG, "同步阅读日志object : " + object);
		int ok = object.getInt("ok");
		message = mHandler.obtainMessage();
		message.what = 57;
		message.arg2 = ok;
		message.sendToTarget();
	}

	private void getSourceList() {
		// Sends opt 63. When the reply has files, that list is posted with arg1 1. Otherwise the
		// reply itself is posted with arg1 0, after the dict id is added under "id" so the
		// receiver knows which dictionary had none. Failure posts 0 with the error.
		BasicBSONObject object = mApp.getBNData(63,
				new String[] { "dict_id" },
				new String[] { data.getString("dict_id") }, null, null);
		mApp.mainLog(5, TAG, object.toString());
		int ok = object.getInt("ok");
		message = mHandler.obtainMessage();
		if (ok == 1) {
			message.what = 63;
			if (object.get("files") != null) {
				message.obj = object.get("files");
				message.arg1 = 1;
			} else {
				object.append("id", data.getString("dict_id"));
				message.obj = object;
				message.arg1 = 0;
			}
		} else {
			message.what = 0;
			message.obj = object.getString("error");
			message.arg2 = ok;
		}
		message.sendToTarget();
	}

	private void getLearnToday() {
		// Sends opt 69. On success the count is posted boxed in obj with what 4; failure posts
		// nothing.
		BasicBSONObject object = mApp.getBNData(69,
				new String[] { "dict_id" },
				new String[] { data.getString("dict_id") }, null, null);
		int ok = object.getInt("ok");
		mApp.mainLog(5, TAG, "今日已学object : " + object);
		if (ok == 1) {
			message = mHandler.obtainMessage();
			message.what = 4;
			message.obj = object.getInt("count");
			message.sendToTarget();
		}
	}

	// 设置词典词条
	private void setDictEntrySetting() {
		// key_action must be non-null and becomes the field name in the request. Its value comes
		// from data's tmplsetting, the readpos list, a string value for default_bookid, or an
		// integer value for any other key. Example: key_action "remember_mode" with value 1 sends
		// {opt:412, dict_id, remember_mode:1}.
		BasicBSONObject object = new BasicBSONObject();
		object.append("opt", 412);
		object.append("dict_id", data.getString("dict_id"));
		String key_action = data.getString("key_action");
		if (key_action.equals("tmplsetting")) {
			object.append(key_action, data.get("tmplsetting"));
		} else if (key_action.equals("readpos")) {
			@SuppressWarnings("unchecked")
			ArrayList<BasicBSONObject> list = (ArrayList<BasicBSONObject>) data
					.get("readpos");
			object.append(key_action, list);
		} else if (key_action.equals("default_bookid")) {
			object.append(key_action, data.getString("value"));
		} else {
			object.append(key_action, data.getInt("value"));
		}
		BasicBSONObject temp = mApp.sendMsg(BSON.encode(object));
		if (temp.getInt("ok") == 1) {
			message = mHandler.obtainMessage();
			// A readpos success posts 15 with no obj. Other keys echo key_action, value and
			// tmplsetting, so the receiver can apply the change without a new fetch.
			if (!key_action.equals("readpos")) {
				BasicBSONObject rtObject = new BasicBSONObject();
				rtObject.append("key_action", key_action);
				rtObject.append("value", data.get("value"));
				rtObject.append("tmplsetting", data.get("tmplsetting"));
				message.what = 15;
				message.obj = rtObject;
			} else {
				message.what = 15;
			}
			message.sendToTarget();
			// After a remember_mode change the settings are fetched again, so a what 22 message
			// follows the 15.
			if ("remember_mode".equals(data.getString("key_action"))) {
				getDictEntrySetting();
			}
		}
	}

	/**
	 * 获取词典词条属性
	 */
	private void getDictEntrySetting() {
		// Sends opt 411 with the dict id. Only a success posts, with what 22 and the whole reply;
		// failures are silent.
		BasicBSONObject object = new BasicBSONObject();
		object.append("opt", 411);
		object.append("dict_id", data.getString("dict_id"));
		BasicBSONObject temp = mApp.sendMsg(BSON.encode(object));
		mApp.mainLog(5, TAG, "object : " + temp);
		if (temp.getInt("ok") == 1) {
			message = mHandler.obtainMessage();
			message.what = 22;
			message.obj = temp;
			message.sendToTarget();
		}

	}

	/**
	 * 获取云端词典分类
	 */
	private void getCloudDictCategoryList() {
		BasicBSONObject _object = new BasicBSONObject();
		// Sends opt 1041 with no parameters. Failure posts -1 with arg1 1041, so the receiver can
		// tell it from other -1 errors.
		_object.append("opt", 1041);
		BasicBSONObject object = mApp.sendMsg(BSON.encode(_object));
		mApp.mainLog(5, TAG, "get1041: " + object.toString());
		if (object.getInt("ok") == 1) {
			message = mHandler.obtainMessage();
			message.what = 1041;
			message.obj = object.get("list");
			message.sendToTarget();
		} else {
			message = mHandler.obtainMessage();
			message.what = -1;
			message.arg2 = object.getInt("ok");
			message.arg1 = 1041;
			message.obj = object.getString("error");
			message.sendToTarget();
		}
	}

	/**
	 * 获取云端词典专题
	 */
	private void getCloudDictTrendsList() {
		BasicBSONObject _object = new BasicBSONObject();
		// The type from data selects the list. The reply is logged only for type 4. On success
		// arg2 carries the caller's position value back to it; on failure arg1 carries the type.
		_object.append("opt", 1042);
		_object.append("type", data.getInt("type"));

		BasicBSONObject object = mApp.sendMsg(BSON.encode(_object));
		if (data.getInt("type") == 4) {
			mApp.mainLog(5, TAG, "1042: " + object.toString());
		}
		if (object.getInt("ok") == 1) {
			message = mHandler.obtainMessage();
			message.what = 1042;
			message.arg2 = data.getInt("position");
			message.obj = object.get("list");
			message.sendToTarget();
		} else {
			message = mHandler.obtainMessage();
			message.what = -1;
			message.arg2 = object.getInt("ok");
			message.arg1 = data.getInt("type");
			message.obj = object.getString("error");
			message.sendToTarget();
		}
	}

	/**
	 * 获取组
	 */
	private void getGroup() {
		// Sends opt 422 with the type and puts that type in arg1 whether the request succeeds or
		// fails. On success obj is the reply's group field.
		int type = data.getInt("type");
		BasicBSONObject _object = new BasicBSONObject();
		_object.append("opt", 422);
		_object.append("type", type);
		BasicBSONObject object = mApp.sendMsg(BSON.encode(_object));
		mApp.mainLog(5, TAG, "opt=422: " + object.toString());
		if (object.getInt("ok") == 1) {
			message = mHandler.obtainMessage();
			message.what = 422;
			message.arg1 = type;
			message.obj = object.get("group");
			message.sendToTarget();
		} else {
			message = mHandler.obtainMessage();
			message.what = -1;
			message.arg1 = type;
			message.arg2 = object.getInt("ok");
			message.obj = object.getString("error");
			message.sendToTarget();
		}
	}
}
