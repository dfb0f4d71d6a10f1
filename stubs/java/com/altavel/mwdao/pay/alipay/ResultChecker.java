/*
 * Stand-in for the Alipay result signature check: nothing is verified. A result without a
 * signature answers 0 (the caller shows the memo); one with a signature answers 1 (wrong).
 */
package com.altavel.mwdao.pay.alipay;

import com.altavel.mwdao.common.RemwordApp;

public class ResultChecker {

	private final String mResult;

	public ResultChecker(String result, RemwordApp app) {
		mResult = result;
	}

	public int checkSign() {
		return mResult.contains("sign=") ? 1 : 0;
	}
}
