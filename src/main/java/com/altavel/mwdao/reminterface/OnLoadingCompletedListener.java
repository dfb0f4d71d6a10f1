/*
 * Callbacks with no arguments, one for when loading starts and one for when it ends.
 */
package com.altavel.mwdao.reminterface;

/**
 * 下载完成开始以及结束接口
 */
public interface OnLoadingCompletedListener {
	public void OnStart();

	public void OnEnd();
}
