/*
 * Package-private widget references with no behavior, covering a book item's default display with
 * refresh controls and its download layout with size texts and a cancel button.
 */
package com.altavel.mwdao.bean;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LocalLexiconbean {

	// 已安装生词本
	ImageView localBookCover;
	TextView LocalBook_Name;
	TextView rf_LocalBook_size;
	LinearLayout Book_Layout_Default;
	LinearLayout Book_Refresh_Layout;
	Button DownLoadPause;
	
	//下载进度条
	Button Synchron_Fresh;
	LinearLayout DownLoad_Layout;
	ProgressBar DownLoad_Progress;
	TextView Localdict_name;
	TextView LexiconBook_Size;
	TextView Refresh_LexiconBook_Size;
	Button Dict_cancel_refresh;
	TextView BookSort_Item;
	
}
