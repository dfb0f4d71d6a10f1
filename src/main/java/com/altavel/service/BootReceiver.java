package com.altavel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机后启动复习提醒（op 2，按"开机启动"设置）
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, RemwordService.class);
		service.putExtra("op", 2);
		context.startService(service);
	}
}
