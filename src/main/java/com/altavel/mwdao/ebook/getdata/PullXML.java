/*
 * Turns one paragraph's XML into a Para of Sentence objects. Each "sent" start tag creates a
 * sentence with its mp3 id. An "mp3" child's Base64 text is written to a cached temp file, and
 * "item" children fill in the sentence's English or Chinese text. Each "sent" end tag numbers the
 * sentence and adds it to the Para. Parse and I/O errors are logged, and whatever was built so far
 * is returned.
 */
package com.altavel.mwdao.ebook.getdata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Xml;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ebook.para.Para;
import com.altavel.mwdao.ebook.para.Sentence;
import com.altavel.mwdao.ui.ReaderMainViewActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PullXML {
	private static final String XMLPULL_INFO = "XmlPull_Info";
	private Para para = null;
	/**
	 * Counts completed sentences in this instance; SaxMain creates a new PullXML per paragraph, so
	 * numbering restarts at 0 for each paragraph.
	 */
	private int sentenceId = 0;
	private RemwordApp mainApp;

	public Para getPara(InputStream inStream, int type, int paraNum,
			ReaderMainViewActivity main) {
		para = new Para(paraNum, main);
		mainApp = (RemwordApp) main.getApplication();
		para.setParaType(type);// 段落类型
		Sentence sentence = null;
		String qName = null;
		XmlPullParser xmlPull = Xml.newPullParser();// 生成一个pull解析器的实例

		try {
			xmlPull.setInput(inStream, "UTF-8");

			int eventCode = xmlPull.getEventType();
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:// 判断当前节点是否为起始节点
					qName = xmlPull.getName();
					if (qName.equalsIgnoreCase("sent")) {
						sentence = new Sentence();
						xmlPull.getAttributeCount();
						String theAttribute = xmlPull.getAttributeValue(null,
								"id");
						if (theAttribute != null && theAttribute.length() > 0) {
							sentence.setSentencemp3id(theAttribute);
						} else {
							theAttribute = xmlPull.getAttributeValue(null, "");
							sentence.setSentencemp3id(theAttribute);
						}
					}

					// "mp3" and "item" must appear inside a "sent" element, because they write
					// into the current sentence. OutOfMemoryError is swallowed, so one oversized
					// clip doesn't abort the paragraph.
					if (qName.equalsIgnoreCase("mp3")) {
						try {
							sentenceSetMusic(sentence, xmlPull.nextText());
						} catch (java.lang.OutOfMemoryError e) {
						}

					}
					if (qName.equalsIgnoreCase("item")) {// 判断是否为item
						// Routing uses the first attribute's value whatever its name: an empty
						// value goes to setEn, "cn" goes to setCn, and any other value is ignored.
						String theAttribute = xmlPull.getAttributeValue(0);
						if (theAttribute.equals("")) {
							String en = xmlPull.nextText();
							sentence.setEn(en);
						} else if (theAttribute.equals("cn")) {
							sentence.setCn(xmlPull.nextText());
						}
					}

					break;
				case XmlPullParser.END_TAG:
					qName = xmlPull.getName();
					if (qName.equalsIgnoreCase("sent")) {
						sentence.setId(sentenceId);// 句子id
						sentenceId++;
						sentence.setParaNum(paraNum);
						para.addSentence(sentence);
					}
					break;
				}
				eventCode = xmlPull.next();
			}
		} catch (XmlPullParserException e) {
			Log.i(XMLPULL_INFO, e.toString());
		} catch (IOException e) {
			Log.i(XMLPULL_INFO, e.toString());
		}

		return para;
	}

	/**
	 * Decodes a Base64 image with a sample size from mainApp.computeSampleSize, targeting 128*128
	 * pixels. It stores the bitmap and its size on the Para and marks it as an image. On
	 * OutOfMemoryError the Para is left unchanged.
	 */
	private void paraSetBmp(String string) {
		byte[] b = Base64.decode(string);
		Bitmap bmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		options.inSampleSize = mainApp.computeSampleSize(options, -1, 128 * 128);
		options.inJustDecodeBounds = false;
		try {
			bmp = BitmapFactory.decodeByteArray(b, 0, b.length, options);
			para.setBmpWidth(bmp.getWidth());
			para.setBmpHeight(bmp.getHeight());
			para.setBmp(bmp);
			para.setSentence_Type(mainApp.SENTENCE_IMAGE);
		} catch (java.lang.OutOfMemoryError e) {
		}

	}

	/**
	 * Writes the audio only when the file is missing, so later parses reuse the cached file. Any
	 * mp3 id whose path would resolve outside the temp directory, such as one containing "..", is
	 * rejected. Write failures are swallowed.
	 */
	private void sentenceSetMusic(Sentence sentence, String string) {
		File base = new File(mainApp.ebooktempPath + "/");
		File temp = new File(mainApp.ebooktempPath + "/" + sentence.getSentencemp3id()
				+ ".mp3");
		if (!isInside(base, temp)) {
			return;
		}
		if (!temp.exists()) {
			byte[] data;
			try {
				temp.createNewFile();
				data = Base64.decode(string);
				RandomAccessFile threadFile = new RandomAccessFile(temp, "rw");
				threadFile.write(data);
				threadFile.close();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling with a
	 * shared prefix from matching, for example base /t/a must not accept /t/ab/x. Returns false if
	 * either path cannot be resolved.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

}
