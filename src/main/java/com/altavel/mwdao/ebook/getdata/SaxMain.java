/*
 * Decodes one paragraph: it skips to the entry's offset, reads the entry's length in bytes,
 * decrypts them with Security, inflates them with ToRWB, and parses the XML with a fresh PullXML.
 */
package com.altavel.mwdao.ebook.getdata;

import com.altavel.mwdao.ebook.para.Para;
import com.altavel.mwdao.ui.ReaderMainViewActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SaxMain {

	public Para testReadXml(InputStream DateStream, int[] dataType,
			int paraNum, ReaderMainViewActivity main) throws Exception {
		Para para = null;

		byte[] strimInput = new byte[dataType[2]];// 长度
		DateStream.skip(dataType[1]);// 偏移量
		DateStream.read(strimInput);
		byte[] b = Security.decrypt(strimInput);
		byte[] bb = ToRWB.decompress(b);
		ByteArrayInputStream mByteArrayInputStream = new ByteArrayInputStream(
				bb);

		PullXML io = new PullXML();
		para = io.getPara(mByteArrayInputStream, dataType[0], paraNum, main);

		return para;

	}

	/**
	 * Writes the default-charset bytes of data to the path in name, silently ignoring any error.
	 */
	public void write(String data, String name) {
		try {
			// 创建文件
			File f = new File(name);
			// 创建字节输出流
			FileOutputStream os = new FileOutputStream(f);
			byte[] b = data.getBytes();
			// 写入文件
			os.write(b);
		} catch (Exception e) {
		}
	}

}
