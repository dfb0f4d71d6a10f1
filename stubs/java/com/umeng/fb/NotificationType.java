/*
 * Stand-in for the Umeng feedback SDK's reply-notification kinds.
 */
package com.umeng.fb;

public enum NotificationType {
	AlertDialog
}
