/*
 * Callbacks for playback: one reports completion, the other answers an interrupt with a boolean.
 */
package com.altavel.mwdao.reminterface;

/**
 * 播放完成监听
 */
public interface OnPlayCompletedListener {

	public void OnCompleted();
	public boolean OnInterrupt();
}
