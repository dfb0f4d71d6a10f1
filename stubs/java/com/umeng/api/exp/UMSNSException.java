/*
 * Stand-in for the Umeng share SDK's exception type: a plain Exception.
 */
package com.umeng.api.exp;

public class UMSNSException extends Exception {
}
