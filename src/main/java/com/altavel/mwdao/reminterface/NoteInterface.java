/*
 * Adds forget and share to the dictionary list operations, both taking a Message.
 */
package com.altavel.mwdao.reminterface;

import android.os.Message;

/**
 * 笔记操作接口
 */
public interface NoteInterface extends DictInterface {
	public void forget(Message msg);
	public void share(Message msg);
}
