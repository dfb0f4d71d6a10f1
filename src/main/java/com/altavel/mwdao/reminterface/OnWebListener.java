package com.altavel.mwdao.reminterface;

/**
 * 自定义WebView回调
 */
public interface OnWebListener {

	/**
	 * 加载URL点击事件
	 * 
	 * @param url
	 *            点击URL
	 */
	void OnGoBackListener(String url);

	/**
	 * 恢复Title显示
	 */
	void OnRestoreTitle();

	/**
	 * isFind tells whether the word was found in the dictionary given by dict_id.
	 */
	void OnWordListener(String word, String dict_id,boolean isFind);
}
