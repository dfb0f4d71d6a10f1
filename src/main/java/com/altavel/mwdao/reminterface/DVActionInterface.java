/*
 * Declares how to start, stop and check a download for a given object; starting also receives a
 * Handler.
 */
package com.altavel.mwdao.reminterface;

import android.os.Handler;

/**
 * 字典包操作接口
 */
public interface DVActionInterface  {

	public void startDown(Object object, Handler pHandler);

	public void stopDown(Object object);
	
	public boolean isDownload(Object object);

}
