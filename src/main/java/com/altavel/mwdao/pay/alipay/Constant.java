/*
 * Holds one static server address for the Alipay payment package.
 */
package com.altavel.mwdao.pay.alipay;

public class Constant {

	public static final String server_url = "https://msp.alipay.com/x.htm";
}
