/*
 * Stand-in for the Alipay secure-payment plugin check. The plugin here is the MobileSecurePayer
 * stand-in, which is always present (and never takes a payment).
 */
package com.altavel.mwdao.pay.alipay;

import android.content.Context;

import com.altavel.mwdao.common.RemwordApp;

public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Context context, RemwordApp app) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
