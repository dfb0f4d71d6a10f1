/*
 * Turns a tap on a cloud list row into one of three actions, chosen by the fields on that row's
 * BSON record. Records with "size" open BookIntroduction with dictionary extras. Records without
 * "size" but with "task" open CloudPlanAndTask with task extras. Records with neither are posted
 * to the supplied Handler as message 10. The list must stay index-aligned with the adapter rows,
 * apart from the type 0 shift.
 */
package com.altavel.mwdao.tools.customWidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.altavel.mwdao.ui.BookIntroduction;
import com.altavel.mwdao.ui.CloudPlanAndTask;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

public class CloudDictOnItemClickListener implements AdapterView.OnItemClickListener {

	private Activity context;
	private ArrayList<BasicBSONObject> tempList = null;
	private Handler handler = null;
	/**
	 * Picks the row-to-index mapping and is forwarded to BookIntroduction; only 4 carries the
	 * publish value on.
	 */
	private int type;
	
	public CloudDictOnItemClickListener(Activity context,
			ArrayList<BasicBSONObject> tempList, Handler handler,int type) {
		super();
		this.context = context;
		this.tempList = tempList;
		this.handler = handler;
		this.type = type;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		int position = arg2;
		// With type 0 the tapped row is shifted down by one, so row 1 reads tempList index 0 and
		// row 5 reads index 4.
		if(type==0){
			position = arg2 -1;
		}
		BasicBSONObject dict = tempList.get(position);
		// A record with neither "size" nor "task" is handed back to the handler's owner as what 10
		// with the record as obj, and no activity starts here.
		if(!dict.containsField("size")){//task plan
			if(!dict.containsField("task")){
				Message msg = handler.obtainMessage();
				msg.what = 10;
				msg.obj = dict;
				msg.sendToTarget();
			}else{
				
				// Extras go into a nested Bundle stored under "dict_info", not onto the intent
				// directly.
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putString("task_id", dict.getString("id"));
				extras.putString("task_name", dict.getString("name"));
				extras.putString("task_info", dict.getString("desc"));
				intent.putExtra("dict_info", extras);
				intent.setClass(context, CloudPlanAndTask.class);
				context.startActivity(intent);
			}
		}else{
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putString("dict_id", dict.getString("id"));
			extras.putString("name", dict.getString("name"));
			// The dictionary screen is always opened with useLimit "part".
			extras.putString("useLimit", "part");
			extras.putInt("type", type);
			// publish is put explicitly as null for every type but 4, so the key is present either
			// way.
			if(type == 4){
				extras.putString("publish", dict.getString("publish"));
			}else{
				extras.putString("publish", null);
			}
			Log.e(">>>type","type = "+ (type) +"" +",   publish = "+dict.getString("publish"));
			intent.putExtra("dict_info", extras);
			intent.setClass(context, BookIntroduction.class);
			context.startActivity(intent);
		}
	}

}
