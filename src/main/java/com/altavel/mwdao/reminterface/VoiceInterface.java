/*
 * Declares Message-driven operations to move a voice pack's position and to delete a voice pack.
 */
package com.altavel.mwdao.reminterface;

import android.os.Message;

/**
 * 语音操作接口
 */

public interface VoiceInterface {

	public void movePackPosition(Message msg);

	public void deleteVoicePack(Message msg);

}
