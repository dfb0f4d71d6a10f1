/*
 * Holds one laid-out word of a paragraph (or a Chinese text run, per enOrCn): its row wordR, its x
 * positions and two rectangles. The constructor fixes the row shift, start x, end x and a base
 * pixel y from the app's font metrics. draw rebuilds the y each frame, refreshes the rectangles
 * for the English case and highlights the bookmarked word, or paints Chinese text in a paint
 * picked by selection and playback state. setOnClickWord tests against rectSel, which only setrect
 * fills, so a word can only be hit after it has been drawn once.
 */
package com.altavel.mwdao.ebook.para;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ui.ReaderMainViewActivity;

public class WordDiv {
	public int wordX=0;
	public int wordR=0;
	public int wordXend=0;
	public int wordYend=0;
	public String wordStr;
	public String wordStrCut;
	Rect rect=new Rect();
	Rect rectSel=new Rect();
	private int wordId;
	boolean forstRow;		//根据这个标志判定是否需要另起一行
	public String wordOld;
	int wordXStart;     //本单词的开头坐标
	private boolean enOrCn;
	private RemwordApp mainApp;
	private ReaderMainViewActivity main;
	private int wordYPixOld=0;
	private int paraNum;
	
	public WordDiv(String word,int _wordX,int _wordR,boolean forstRow,String _wordOld,int wordXStart,
			boolean enOrCn,int listi,int paraNum,int id,ReaderMainViewActivity main){ 
		this.wordStr=word.trim(); 
		this.wordId=id;
		this.wordX=_wordX;
		// Strips the listed ASCII and full-width punctuation and spaces, so "word," becomes "word"
		// and the measured highlight width covers only the letters.
		this.wordStrCut=wordStr.replaceAll("[.,\"?!;: ：。？！；， “”]*", "");
		this.wordR=_wordR;
		this.forstRow=forstRow;
		this.wordOld=_wordOld;
		this.enOrCn=enOrCn;
		this.paraNum=paraNum;
		this.main=main;
		mainApp=(RemwordApp) this.main.getApplication();
		// Rows that are not the first are pushed down by two; wordYPixOld below uses the shifted
		// row.
		if(!forstRow){
			this.wordR=this.wordR+2;
		}
		
		if(mainApp.alreadyCn){
			// Integer division: with listi 600 and fontHeightEn 30 the limit is 600/30-3 = 17, so
			// row 18 restarts at textBlankWidth instead of the given start.
			if(this.wordR>listi/mainApp.fontHeightEn*1-3){
				this.wordXStart=mainApp.textBlankWidth;
			 }
			else {
				this.wordXStart=wordXStart;
			}
		}
		else{
           // Without Chinese the row limit is doubled, e.g. 600/30*2-3 = 37.
           if(this.wordR>listi/mainApp.fontHeightEn*2-3){
				this.wordXStart=mainApp.textBlankWidth;
			 }
			else{
			
				this.wordXStart=wordXStart;
			}	
		}
		
		if(!forstRow){
		// End x is the start plus the width of the untrimmed word; on the first row the end stays
		// equal to the start.
		this.wordXend=this.wordXStart+mainApp.mesureStr(word);
		}
        else {
        	this.wordXend=this.wordXStart;
        }
		
		this.wordYPixOld=mainApp.fontHeightEn*(this.wordR+1)-mainApp.rectMove;
	}
	
	public int getWordR(){
		return wordR;
	}
	public int getWordX(){
		return this.wordX;
 	}
	public int getWordXend(){
		return this.wordXend;
 	}
	public void setOnClickWord(int x,int y){
		if(selArea(x, y)){
			mainApp.bookmarkWordId=this.wordId;
			main.searchWord(wordOld,x,y);
			}
		}	
	
	/**
	 * Maps paraNum to a child index of the list, sums the heights of the earlier children, adds
	 * the row offset and subtracts the scroll; if no child matches, paraNum itself serves as the
	 * index count.
	 */
	private int getWordScreenY(){
		int topY=0;
		int scroll=main.scrollView.getScrollY();
		int selpara=paraNum;
		for(int i=0;i<main.linear.getChildCount();i++)
		{
			ParaView paraview=(ParaView) main.linear.getChildAt(i);
			if(paraview.para.paraNum==selpara)
			{
				selpara=i;
				break;
			}	
		}
		for(int i=0;i<selpara;i++)
		{
			ParaView paraview=(ParaView) main.linear.getChildAt(i);
			topY+=paraview.para.getParaViewHeight(mainApp.yPix);
		}
		if(mainApp.alreadyCn){
			topY+=this.wordR*(mainApp.fontHeightEn+mainApp.yPix);
		}else {
			topY+=this.wordR*(mainApp.fontHeightEn/2+mainApp.yPix);
		}
		topY-=scroll;
		return topY;
	}
	
	
	/**
	 * Strict comparisons, so a point on an edge of rectSel is a miss; rectSel stays empty until
	 * setrect runs.
	 */
	public boolean selArea(int x,int y){
		boolean result=false;
		if(x>rectSel.left && x<rectSel.right && y<rectSel.bottom && y>rectSel.top){
			result=true;
		}
		return result;
	}
	
	public void setrect(int wordY){
	
		// rect starts at y 0 with height fontHeightEn minus twice rectMoveTopBottom, while rectSel
		// sits at the drawn baseline wordY for hit testing.
		rect.set(wordX, 0+0, wordX+mainApp.mesureStr(wordStrCut), 0+mainApp.fontHeightEn-mainApp.rectMoveTopBottom*2);
		rectSel.set(wordX, wordY-mainApp.fontHeightEn+mainApp.rectMove, wordX+mainApp.mesureStr(wordStrCut), wordY+mainApp.rectMove-mainApp.rectMoveTopBottom*2);
	}
	
	 
	 public void draw(Canvas canvas,boolean fileSel,int bmpHight,int stlef,int bookmarkWordR){
		 // E.g. wordYPixOld 300, yPix 5, row 4 and bmpHight 0 give a baseline of 300+20 = 320;
		 // after scrollBackR only the yPix term follows the new row.
		 int wordY=wordYPixOld+mainApp.yPix*wordR+bmpHight;
		 if(enOrCn==mainApp.en){
			 setrect(wordY);
			 // Highlights only when the file is selected and both the bookmarked id and the
			 // bookmark's row match this word.
			 if(fileSel && mainApp.bookmarkWordId==wordId && bookmarkWordR==wordR){
					 canvas.drawRect(rect.left-stlef, rect.top, rect.right-stlef, rect.bottom, mainApp.paintSelWord);
				 }	 //区分单个单词
		 }
		 else {
			 if(fileSel){
				 if(main.musicplay.nowPlaying){
					 canvas.drawText(wordStr, wordX, wordY, mainApp.paintPlayingCn);
				 }
				 else{
					 canvas.drawText(wordStr, wordX, wordY, mainApp.paintSelSentenceCn);
				 }
				}else{
			        canvas.drawText(wordStr, wordX, wordY, mainApp.paintCn);
                 }
		 }
	 }
	 
	 public int paraEndY(){
		 return wordR;
	 }
	 
	 public void scrollBackR(int r){
		 wordR=wordR+r;
	 }
}
