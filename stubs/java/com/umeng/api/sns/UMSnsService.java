/*
 * Stand-in for the Umeng share SDK: hands the text to the system share chooser (ACTION_SEND).
 * No social-network account is involved, so the listener is never called and there is no token.
 */
package com.umeng.api.sns;

import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;

import com.umeng.api.exp.UMSNSException;

public class UMSnsService {

	public enum RETURN_STATUS {
	}

	public enum SHARE_TO {
		SINA
	}

	public interface DataSendCallbackListener {
		void onDataSendFinished(RETURN_STATUS status, SHARE_TO to);

		void onDataSendFailedWithException(UMSNSException e, SHARE_TO to);
	}

	public static void share(Context context, String text, DataSendCallbackListener listener) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, null));
	}

	public static JSONObject getAccessToken(Context context, SHARE_TO to) {
		return null;
	}
}
