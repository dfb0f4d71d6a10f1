/*
 * Lazily created singleton that loads the yuncore native library and exposes its service start and
 * stop calls.
 */
package com.altavel.libs;

public class MainIni {
	
	private static MainIni _instance = null;
	public native void initService();
	public native void downService();
	private MainIni() {
		
	}
	
	public static MainIni instance(){
		if(_instance == null){
			_instance = new MainIni();
		}
		return _instance;
	}

	static {
		System.loadLibrary("yuncore");
	}
}
