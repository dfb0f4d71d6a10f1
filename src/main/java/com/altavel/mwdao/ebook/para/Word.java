/*
 * Places one word, or one run of text, of a sentence at an x and row. A word too wide for its line
 * is split by divid into WordDiv pieces across rows, with English pieces hyphenated. English text
 * is appended to the static strRows buffer, and each full row is moved into the sentence's
 * drawString and drawRow lists. draw refreshes the word's tap rectangle, so selArea and
 * setOnClickWord depend on an earlier draw.
 */
package com.altavel.mwdao.ebook.para;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ui.ReaderMainViewActivity;

import java.util.ArrayList;
import java.util.List;

public class Word {
	private int wordId = 0;
	private ReaderMainViewActivity main;
	List<WordDiv> divs;
	public String wordStr;
	public String wordStrCut;
	public boolean enOrCn=(false);
	public boolean div = false;
	private int paraNum = 0;
	private int bmpHeight = 0;
	public int wordX = 0;
	public int wordR = 0;
	public int wordXend = 0;
	public int wordYend = 0;
	public boolean divided = false;
	private int wordYPixOld = 0;
	public int getWordXend() {
		return wordXend;
	}
	public int getWordR() {
		// A divided word reports a row two higher, one English/Chinese row pair further down, so
		// the next word continues there.
		return (div?(wordR+2):wordR);
	}
	ArrayList<String> drawString;
	ArrayList<int[]> drawRow;
	/**
	 * Text of the English row being built. It is shared by every Word, and Sentence.initial resets
	 * it.
	 */
	static StringBuffer strRows=new StringBuffer();
	private int sentenceXStart;
	Rect rect = new Rect();
	Rect rectSel = new Rect();
	private RemwordApp mainApp;
	public Word(String wordStr, int wordX, int wordR, boolean div,boolean enOrCn,
			int sentenceXstart, int bmpHeight, boolean sentence_Type_Scaled,
			int paraNum, int wordId,	ArrayList<String> drawString,
			ArrayList<int[]> drawRow,ReaderMainViewActivity main1) {
		this.wordId = wordId;
		this.wordX = wordX;
		this.wordR = wordR;
		this.drawString=drawString;
		this.drawRow=drawRow;
		this.wordStr = new String(wordStr);
		// 去掉中英文标点和空格
		wordStrCut = wordStr.replaceAll("[.,\"?!;:() \u3002\uff0c\u201c\u201d\uff1f\uff01\uff1a\uff1b \uff08\uff09]*","");
		this.div = div;
		this.enOrCn=enOrCn;
		this.bmpHeight = bmpHeight;
		this.main = main1;
		mainApp=(RemwordApp) main.getApplication();
		// Picks the row's left edge. Rows past the picture's height (fewer rows when Chinese is
		// shown, since it takes every other row) use the text margin, and rows beside the picture
		// use sentenceXstart.
		if (sentence_Type_Scaled== false) {
			if(mainApp.alreadyCn){
				if (this.wordR > (bmpHeight / mainApp.fontHeightEn - 3)) {
					sentenceXStart=mainApp.textBlankWidth; 
					setthisWordX(sentenceXstart,false);
				} else {
					sentenceXStart=sentenceXstart;
					setthisWordX(sentenceXstart,true);
				}
			}else{
				if (this.wordR > ((bmpHeight / mainApp.fontHeightEn) * 2 - 3)) {
					sentenceXStart=mainApp.textBlankWidth; 
					setthisWordX(sentenceXstart,false);
				} else {
					sentenceXStart=sentenceXstart;
					setthisWordX(sentenceXstart,true);
				}
			}
		} else {
			sentenceXStart=mainApp.textBlankWidth;
			Log.i("L"," elseelseelse ");
			setthisWordX(sentenceXstart,false);
		}
		this.paraNum = paraNum;
		initial();
	}

	/**
	 * Clamps wordX to at least the chosen left edge, so a word carried to a new row starts at that
	 * row's margin.
	 */
	private void setthisWordX(int sentenceXstart,boolean bmpScaled){
		if(!bmpScaled){
			if(wordX< mainApp.textBlankWidth)
			wordX=mainApp.textBlankWidth; 
		}else{
			if(wordX<sentenceXstart)
			wordX=sentenceXstart;
		}
	}
	private void initial() {
		if (!div) {
			wordXend = wordX + mainApp.mesureStr(wordStr);
			if(enOrCn==mainApp.en){
				// An empty buffer means this word opens a new English row, so the row's row index
				// and start x are recorded once.
				if(strRows.length()==0){
					drawRow.add(new int[]{wordR,wordX,0});
				}
				strRows.append(wordStr);
			}
		} else {
			divs = new ArrayList<WordDiv>();
			divid(wordStr);
		}
		// Baseline of the word's own row band. draw adds the row gaps and picture offset to it.
		wordYPixOld = (mainApp.fontHeightEn * (wordR + 1))-mainApp.rectMove;
	}

	// 是否是拉伸的行
	private boolean isScaledRow(int row) {
		// Rows still beside the picture. With Chinese shown the count is in raw rows, and without
		// it in row pairs.
		int bmpRows = bmpHeight / mainApp.fontHeightEn;
		boolean is =false;
		if (mainApp.alreadyCn) {
			is = row < (bmpRows - 2);
		} else {
			is = (row / 2) < (bmpRows - 1);
		}
		return is;
	}

	/**
	 * Moves chars from the end into buffer until the remaining prefix fits the line, leaving
	 * English room for the hyphen. For example, if "abcde" is too wide but "abcd" fits, "abcd-"
	 * stays on this row and "ef" moves on.
	 */
	private void divid(String wordStr) {
		int wordLength = wordStr.length();
		StringBuffer buffer=new StringBuffer();
		StringBuffer old=new StringBuffer(wordStr);
		boolean firstRow = true;
		boolean breakk = false;
		for (int i = 0; i < wordLength && !breakk; i++) {
			char charTemp = wordStr.charAt(wordLength - 1 - i);
			old.deleteCharAt(old.length()-1);
			buffer.insert(0, charTemp);
			int mesureTemp=0;
			if(enOrCn==mainApp.en){
				mesureTemp= wordX + mainApp.mesureStr(old.toString())+mainApp.widthLine;
			}else{
				mesureTemp= wordX + mainApp.mesureStr(old.toString());
			}
			// 判断前缀的mesureTemp 是不是比最大出界的坐标小
			if (mesureTemp < main.textWidth||old.length()==0) {
				// An empty prefix is also accepted, so a word with no fitting prefix moves whole
				// to the next row.
				divided = true;
				// 小的话 换行
				if(old.length()>0){
					if(enOrCn==mainApp.en){
						old.append("-");
					}
				}
				WordDiv divold = new WordDiv(old.toString(), wordX,
						wordR, firstRow, wordStrCut,sentenceXStart,enOrCn,bmpHeight,
						paraNum, wordId,main);
				divs.add(divold);
				if(enOrCn==mainApp.en){
					if(strRows.length()==0){
						drawRow.add(new int[]{wordR,wordX,0});
					}
					// The prefix closes the current row, so the row text is stored and the buffer
					// cleared for the next row.
					strRows.append(old);
					drawString.add(strRows.toString());
					strRows.setLength(0);
				}
				firstRow = false;
				wordX= divold.getWordXend();
				wordXend=divold.getWordXend()
						+ mainApp.mesureStr(buffer.toString());
				wordR = divold.getWordR();
				// Rows beside the picture allow a different width from full-width rows.
				int widthStart=(isScaledRow(wordR) ? (main.textWidth
						- sentenceXStart+mainApp.textBlankWidth*2)
						: main.textWidth);
				if (mainApp.mesureStr(buffer.toString()) < widthStart) {
					WordDiv div = new WordDiv(buffer.toString(),
							wordX, wordR, firstRow, wordStrCut,sentenceXStart,enOrCn,
							bmpHeight, paraNum, wordId,main);
					divs.add(div);
					if(enOrCn==mainApp.en){
						// The remainder opens a new English row two rows lower, English row to
						// English row.
						drawRow.add(new int[]{wordR+2,wordX,0});
						strRows.append(buffer);
					}
					break;
				} else {
					// A remainder still too wide is split again on the next row pair. breakk ends
					// this loop after the recursive call.
					breakk=true;
					wordR=wordR+2;
					divid(buffer.toString());
				}
			} 

		}
	}
	
	/**
	 * left shifts the highlight into the temporary row bitmap's coordinates, and row limits the
	 * highlight to the row currently being drawn.
	 */
	public void draw(Canvas canvas, boolean sentenceSelected,int bmpHeight,int left,int row){
		if(!this.div){
			int wordY = wordYPixOld + ((mainApp.yPix) * (wordR)) + bmpHeight;
			if(enOrCn==mainApp.en){
				setrect(wordY);
				// Only the bookmarked word is highlighted, and only while its sentence is
				// selected.
				if (sentenceSelected&&mainApp.bookmarkWordId==wordId&&row==wordR) {
					canvas.drawRect(rect.left-left, rect.top, rect.right-left, rect.bottom, mainApp.paintSelWord);
				}
			}else{
				if(sentenceSelected){
					if(main.musicplay.nowPlaying){
						canvas.drawText(wordStr, wordX,wordY, mainApp.paintPlayingCn);
					}else{
						canvas.drawText(wordStr, wordX,wordY, mainApp.paintSelSentenceCn);
					}
				}else{
					canvas.drawText(wordStr, wordX,wordY, mainApp.paintCn);
				}
			}
		}else{
			for (int i= 0;i<divs.size();i++){
				divs.get(i).draw(canvas, sentenceSelected,bmpHeight,left,row);
			}
		}
	}
	
	/**
	 * Strict bounds: a tap exactly on an edge misses. rectSel stays empty until the first draw, so
	 * nothing hits before then.
	 */
	public boolean selArea(int x,int y) {
		boolean sel = false;
		if (x > rectSel.left &&	x < rectSel.right
				&& y < rectSel.bottom && y > rectSel.top) {
			sel = true;
		}
		return sel;
	}

	/**
	 * rect is relative to the row bitmap and starts at top 0. rectSel is the same span in page
	 * coordinates, ending a little above the baseline.
	 */
	public void setrect(int wordY) {
		 rect.set(wordX, 0,
				wordX+mainApp.mesureStr(wordStrCut), 
				mainApp.fontHeightEn - mainApp.rectMoveTopBottom * 2);
		 rectSel.set(wordX, wordY - mainApp.fontHeightEn
					+ mainApp.rectMove, wordX+mainApp.mesureStr(wordStrCut),
					mainApp.rectMove + wordY - mainApp.rectMoveTopBottom * 2);
	}


	/**
	 * Records the tapped word as bookmarked and looks it up by its stripped text. Divided words
	 * let each piece test the tap.
	 */
	public void setOnClickWord(int x, int y) {
		if (!div) {
			if (selArea(x, y)) {
				mainApp.bookmarkWordId = wordId;
				main.searchWord(wordStrCut,x,y);
			}
		} else {
			for (int i = 0; i < divs.size(); i++) {
				divs.get(i).setOnClickWord(x, y);
			}
		}
	}

	/**
	 * Finds the child index of the paragraph whose paraNum matches and adds up the heights of the
	 * paragraphs above it. It then adds this word's row offset and subtracts the scroll.
	 */
	private int getWordScreenY() {
		int scroll=main.scrollView.getScrollY();
		int i;
		int selPara=paraNum;
		int topY=0;
		for(i=0;i<main.linear.getChildCount();i++){
			 ParaView p=(ParaView) main.linear.getChildAt(i);
			if(p.para.paraNum==selPara){
				selPara=i;
				break;
			}
		}
		for(i=0;i<selPara;i++){
			 ParaView p=(ParaView) main.linear.getChildAt(i);
			 topY+=p.para.getParaViewHeight(mainApp.yPix);
		}
		return topY+wordR*(mainApp.fontHeightEn+mainApp.yPix)-scroll;
	}

	/**
	 * Rounds up to the next even row after the word. Row 4 becomes 5 and then 6, and row 5 becomes
	 * 6, so the result is where the next English row would start.
	 */
	public int paraEndY() {
		int paraE;
		if (!div) {
			paraE = wordR;
		} else {
			paraE = divs.get(divs.size() - 1).paraEndY();
		}
		if (paraE % 2 == 0)
			paraE++;
		paraE++;
		return paraE;
	}
}
