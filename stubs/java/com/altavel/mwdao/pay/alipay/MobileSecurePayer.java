/*
 * Stand-in for the Alipay secure-payment service: no payment is ever made. pay takes the request
 * and answers the callback with an unpaid result (status other than 9000, no signature).
 */
package com.altavel.mwdao.pay.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		// memo: "Payment unavailable; not paid"
		callback.obtainMessage(what, "resultStatus={0};memo=支付不可用，未付款;result={}").sendToTarget();
		return true;
	}
}
