/*
 * Stand-in for the Umeng feedback SDK: there is no Umeng feedback service, so it opens the app's
 * own feedback form (ui.FeedbackAbout, sent to the core), and no replies are ever reported.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

import com.altavel.mwdao.ui.FeedbackAbout;

public class UMFeedbackService {

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
		context.startActivity(new Intent(context, FeedbackAbout.class));
	}
}
