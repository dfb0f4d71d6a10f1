/*
 * Indexes a binary book container: a 4-byte header, then 9-byte entries, each holding a 1-byte
 * type, a 4-byte little-endian offset and a 4-byte little-endian length. The constructors read two
 * entries, then divide the first entry's length by 9 to get how many more entries to read, and
 * keep the type 20 and 22 entries as the paragraph list. get(paraNum) reopens the source, skips by
 * the second entry's offset and passes the paragraph entry to SaxMain, which skips that entry's
 * own offset. The static MODE chooses file or asset reads in getdataType and get, so it must match
 * the constructor used.
 */
package com.altavel.mwdao.ebook.getdata;

import android.app.Activity;
import android.util.Log;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ebook.para.Para;
import com.altavel.mwdao.ui.ReaderMainViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GetMain {

	/**
	 * Static, so each construction overwrites it for every instance.
	 */
	public static int docParaNum = 0;
	public static int MODE = 1;	// 1:读取SD卡上的数据 其他：读取Assets里的默认书本
	/**
	 * Scratch entry reused for every read; it is cloned before being stored, so list elements
	 * don't alias one another.
	 */
	int[] dataType = new int[3];
	private List<int[]> dataTypes = new ArrayList<int[]>();
	private List<int[]> dataTypesPara = new ArrayList<int[]>();
	byte[] header = new byte[4];
	SaxMain saxMain = new SaxMain();
	FileInputStream fileInputStream;
	File fileInput;
	InputStream inputStream;

	private RemwordApp mainApp;
	private ReaderMainViewActivity main;

	/**
	 * Reads the whole entry table eagerly and closes the file; each later get reopens it.
	 */
	public GetMain(Activity activity, File file) {
		fileInput = file;
		if (activity != null) {
			mainApp = (RemwordApp) activity.getApplication();
		}
		try {
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(header, 0, 4);// File_header
			getdataType(2);
			// For example, a first-entry length of 90 means 10 further entries, 9 bytes each.
			docParaNum = dataTypes.get(0)[2] / 9;
			getdataType(docParaNum);// File_data
			// wholePara counts only the type 20/22 entries, matching the index range that get
			// accepts.
			mainApp.wholePara = dataTypesPara.size();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				} else {
					// Reached only when the FileInputStream was never created, that is, the file
					// could not be opened.
					mainApp.getToast("打开文件失败,或者文件不存在").show();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public GetMain(InputStream stream, ReaderMainViewActivity main) {
		this.main = main;
		mainApp = (RemwordApp) main.getApplication();
		try {
			inputStream = stream;
			inputStream.read(header, 0, 4);// File_header
			Log.i("", "file head>>" + byte2int(header) + ",");
			getdataType(2);
			docParaNum = dataTypes.get(0)[2] / 9;
			getdataType(docParaNum);// File_data
			mainApp.wholePara = dataTypesPara.size();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * paraNum indexes the paragraph-only list in table order, not the full entry list. Returns
	 * null on any failure. In asset mode, the asset named by mainApp.defaultbookid is reopened.
	 */
	public Para get(int paraNum, ReaderMainViewActivity main) {
		Para para = null;
		if (MODE == 1) {
			try {
				fileInputStream = new FileInputStream(fileInput);
				fileInputStream.skip(dataTypes.get(1)[1]);
				para = saxMain.testReadXml(fileInputStream,
						dataTypesPara.get(paraNum), paraNum, main);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				inputStream = main.getAssets().open(mainApp.defaultbookid);
				// Paragraph offsets are relative to the second entry's offset, so this skip comes
				// before SaxMain's own skip.
				inputStream.skip(dataTypes.get(1)[1]);
				para = saxMain.testReadXml(inputStream, dataTypesPara.get(paraNum), paraNum, main);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return para;
	}

	// 获取dataType（数据头）int[] {XML类型, 偏移距离, 长度}
	private void getdataType(int m) throws IOException {

		if(MODE == 1){
			// 循环读取数据文件头
			for (int i = 0; i < m; i++) {
				fileInputStream.read(header, 0, 1);
				dataType[0] = byte2byte(header);
				fileInputStream.read(header, 0, 4);
				dataType[1] = byte2int(header);
				fileInputStream.read(header, 0, 4);
				dataType[2] = byte2int(header);
				// 判断段落文件头
				if (dataType[0] == 20 || dataType[0] == 22) {
					dataTypesPara.add(dataType.clone());// 1段落文件头链表
				}
				dataTypes.add(dataType.clone());// 2文件头链表
			}
		} else {
			for (int i = 0; i < m; i++) {
				inputStream.read(header, 0, 1);
				dataType[0] = byte2byte(header);
				inputStream.read(header, 0, 4);
				dataType[1] = byte2int(header);
				inputStream.read(header, 0, 4);
				dataType[2] = byte2int(header);
				// 判断段落文件头
				if (dataType[0] == 20 || dataType[0] == 22) {
					dataTypesPara.add(dataType.clone());// 1段落文件头链表
				}
				dataTypes.add(dataType.clone());// 2文件头链表
			}
		}
		

	}

	/**
	 * Same little-endian decoding as Utils.getLength; for example, 0x01,0x02,0x00,0x00 gives 513.
	 */
	public int byte2int(byte[] res) {
		// 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000

		int targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示按位或
				| ((res[2] << 24) >>> 8) | (res[3] << 24);
		return targets;

	}

	/**
	 * Masks the first byte so the type reads as 0–255 rather than a signed value.
	 */
	public int byte2byte(byte[] res) {
		int targets = (res[0] & 0xff);
		return targets;

	}

}
