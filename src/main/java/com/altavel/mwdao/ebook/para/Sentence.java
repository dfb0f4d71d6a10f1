/*
 * Lays out one bilingual sentence as rows of Word objects, draws it and hit-tests taps on it.
 * initial lays the English text out from row wordR and the Chinese text from the row below, so
 * English and Chinese rows interleave and each wrapped line advances two rows. Each English word
 * appends its text to the drawString/drawRow lists, which this class owns and passes to every
 * Word. getEndXYinitial needs the words from initial, and setrect (called from draw) uses its end
 * position to build the highlight rectangles. setOnClickSentence writes the app's bookmark fields,
 * which clearSelSentence later reads to mark the selected sentence and load its audio.
 */
package com.altavel.mwdao.ebook.para;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ui.ReaderMainViewActivity;

import java.util.ArrayList;
import java.util.List;

public class Sentence {
	public String en = "";
	public String cn = "";
	public List<Word> enWord = new ArrayList<Word>();
	List<Word> cnWord = new ArrayList<Word>();
	public boolean sentenceSelected = false;
	public boolean hasMusic = false;
	public int id = 0;// 本段落内句子id
	private int paraNum = 0; 
	/**
	 * First row of the sentence, where its English text starts; its Chinese text starts one row
	 * lower.
	 */
	private int wordR = 0;
	/**
	 * Finished English row texts. Entry i pairs with drawRow entry i, and draw also indexes rects
	 * with i.
	 */
	ArrayList<String> drawString = new ArrayList<String>();
	/**
	 * One entry per English row: {row index, start x, baseline y}. The y slot stays 0 until
	 * setDraws fills it.
	 */
	ArrayList<int[]> drawRow = new ArrayList<int[]>();
	byte[] musicByte;
	int bmpHeight;
	private int sentenceXstart;
	private ReaderMainViewActivity main;
	boolean sentence_Type_Scaled;
	public String sentencemp3id = "";
	private RemwordApp mainApp;
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public byte[] getMusicByte() {
		return musicByte;
	}

	public void setMusicByte(byte[] musicByte) {
		this.musicByte = musicByte;
	}

	public void setEn(String en) {
		this.en = en;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	/**
	 * Splits initStr into Words left to right. Each Word starts at the x and row where the
	 * previous one ended, and the row value shadows the field. It reads the main and mainApp
	 * fields, so initial must set them before calling it.
	 */
	private void initialEnCn(String initStr, List<Word> words, int bmpHeight,
			boolean sentence_Type_Scaled, int sentenceXstart, int wordR,boolean enOrCn,
			ReaderMainViewActivity main1) {
		this.bmpHeight = bmpHeight;
		this.sentence_Type_Scaled = sentence_Type_Scaled;
		int wordX = sentenceXstart;
		int wordId = 0;
		String wordStr = initStr;
		int wordStrCharNum=wordStr.length();
		StringBuffer buffer=new StringBuffer();
		for (int i = 0; i < wordStrCharNum; i++) {
			char charTemp = wordStr.charAt(i);
			buffer.append(charTemp);
			// 横坐标值
			int mesureTemp = wordX + mainApp.mesureStr(buffer.toString());
			// English words close at each char isNotABC flags, so the separator stays with the
			// word before it. Chinese text only closes at its last char, giving one Word for the
			// whole string. The last char always closes the final word.
			if ((mainApp.isNotABC(charTemp) && (enOrCn==mainApp.en))
					|| (enOrCn==mainApp.cn && i == wordStrCharNum - 1)
					|| i == wordStrCharNum - 1) {
				boolean div = false;
				// A word whose right edge passes textWidth plus widthSpace is flagged div, and
				// Word then splits it across rows.
				if (mesureTemp > main.textWidth+mainApp.widthSpace) { 
					div =true;
				}
				Word word = new Word(buffer.toString(), wordX, wordR, div, enOrCn,
						sentenceXstart, bmpHeight, sentence_Type_Scaled,
						paraNum, wordId, drawString, drawRow,main1);
				wordId++;
				buffer.delete(0, buffer.length());
				words.add(word);
				// Continuing from the previous word's end lets a wrapped word push every later
				// word onto its new row.
				wordX = word.getWordXend() ;
				wordR = word.getWordR();
			}
		}
	}
	/**
	 * True for rows that still lie beside the picture, where rows start at sentenceXstart instead
	 * of the text margin. For example, with bmpHeight 300 and fontHeightEn 30 there are 10 such
	 * rows, so with wordR 4 row offsets 0 to 5 qualify.
	 */
	private boolean isScaledRow(int row){
	    int bmpRows=bmpHeight / mainApp.fontHeightEn;
	    boolean is;
	    if(sentence_Type_Scaled){
	    	is= false;
	    }else{
	    	is= wordR + row< bmpRows ;
	    }
	    return is;
	  }
	/**
	 * Builds two rectangle lists for each highlighted row: rects, placed relative to the row's
	 * temporary bitmap, and rectsSel, in page coordinates for hit-testing. It uses getEndX and
	 * getEndY, so getEndXYinitial must have run first.
	 */
	public void setrect(){
		int rectLeft = sentenceXstart;
		int rectRight = getEndX();
		int rectRtop = wordR;
		int rectRbottom = getEndY();
		// For example, wordR 4 and end row 6 give 3 rows. Row 0 runs from rectLeft to the full
		// line width, row 1 is skipped and row 2 ends at getEndX.
		int rows = rectRbottom - rectRtop + 1;
		rects.clear();
	    int dividTop=0;
	    int dividBottom=0;
	    Rect rect=null;
	    for (int i = 0; i < rows; i++) {
	    	 rect=null;
	    	 dividTop= 0;
	    	 dividBottom= mainApp.fontHeightEn - dividTop
						- mainApp.rectMoveTopBottom * 2;
			// Only the first, last and even rows get a rectangle. Odd rows in the middle hold
			// Chinese text and are left out.
			if (i == 0) {
				rect = 
						new Rect(0, dividTop, ((rows == 1) ? rectRight
								: main.textWidthAddBlankWidth)
								- rectLeft, dividBottom);
			} else if (i == rows - 1) {
				rect = new Rect(0, dividTop, rectRight
						- ((isScaledRow(i)) ? sentenceXstart
								: mainApp.textBlankWidth), dividBottom);
			} else if (i % 2 == 0) {
				rect = new Rect(0, dividTop, 
							((isScaledRow(i)) ? (main.textWidth
							- sentenceXstart + mainApp.textBlankWidth)
									: main.textWidth), dividBottom);
			}
			if(rect!=null){
				rects.add(rect);
			}
		}
	    rectsSel.clear();
	    
	    for (int i = 0; i < rows; i++) {
	    	 rect=null;
	    	 // Each row is fontHeightEn tall plus a yPix gap, so row r starts at r times this
	    	 // pitch.
	    	 int multi=mainApp.yPix + mainApp.fontHeightEn;
	    	 dividTop= 0;
	    	 dividBottom= mainApp.fontHeightEn - dividTop
					- mainApp.rectMoveTopBottom;
			if (i == 0) {
				rect = new Rect(
						rectLeft,
						(rectRtop + i) * multi + dividTop,
						((rows == 1) ? rectRight
								: main.textWidthAddBlankWidth),
						(rectRtop + i) * multi + dividBottom);
			} else if (i == rows - 1) {
				rect = new Rect(
						((isScaledRow(i)) ? sentenceXstart
								: mainApp.textBlankWidth),
						(rectRtop + i) * multi + dividTop, rectRight,
						(rectRtop + i) * multi + dividBottom);
			} else if (i % 2 == 0) {
				rect = new Rect(((isScaledRow(i)) ? sentenceXstart
						: mainApp.textBlankWidth),
						(rectRtop + i) * multi + dividTop,
						((isScaledRow(i)) ? sentenceXstart
								: mainApp.textBlankWidth)
								+ main.textWidth,
						(rectRtop + i) * multi + dividBottom);
			}
			if(rect!=null){
				// Sentences flagged as scaled sit below the picture, so their hit areas move down
				// by its height.
				if (this.sentence_Type_Scaled) {
					rect.top += bmpHeight;
					rect.bottom += bmpHeight;
				}
				rectsSel.add(rect);
			}
		}
	}
	
	public void setParaNum(int paraNum) {
		this.paraNum = paraNum;
	}

	/**
	 * Word.strRows is static and shared by all words, so it is cleared first. After both languages
	 * are laid out it is flushed once, to keep the last English row, which no wrap has closed.
	 * English must be laid out before Chinese starts on the next row.
	 */
	public void initial(int wordR, int bmpHeight,boolean sentence_Type_Scaled,int sentenceXstart,ReaderMainViewActivity main1) {
		drawRow.clear();
		drawString.clear();
		Word.strRows.setLength(0);
		this.wordR = wordR;
		this.sentenceXstart = sentenceXstart;
		enWord.clear();
		cnWord.clear();
		main =main1;
		mainApp=(RemwordApp) main.getApplication();
		initialEnCn(en, enWord, bmpHeight, sentence_Type_Scaled, sentenceXstart,wordR,mainApp.en,main);
		// Chinese starts on the odd row directly under the first English row.
		int wordRCn=wordR+1;
		initialEnCn(cn, cnWord, bmpHeight, sentence_Type_Scaled, sentenceXstart,wordRCn,mainApp.cn,main);
		drawString.add(Word.strRows.toString());
		setDraws();
	}
	
	
	/**
	 * Each English row is drawn into the shared temporary bitmap, which gets the highlight, the
	 * word marks and the text. The bitmap is then copied onto canvas and erased before the next
	 * row. Chinese words draw straight onto canvas afterwards.
	 */
	public void draw(Canvas canvas, int bmpHeight) {
		setrect();
		int moveRectTemp = mainApp.fontHeightEn - mainApp.rectMove;
		for (int i = 0; i < drawString.size(); i++) {
			if (this.sentenceSelected) {
				if (main.musicplay.nowPlaying) {
					mainApp.tempCanvas.drawRect(rects.get(i),mainApp.paintPlaying);
				} else {
					mainApp.tempCanvas.drawRect(rects.get(i),mainApp.paintSelSentence);
				}
				for (int j = 0; j < enWord.size(); j++) {
					enWord.get(j).draw(mainApp.tempCanvas, sentenceSelected,bmpHeight,rectsSel.get(i).left,drawRow.get(i)[0]);
				}
			}
			// The row's baseline on the page: the precomputed y plus one yPix gap per row above
			// it, shifted down by the picture height.
			int wordY = drawRow.get(i)[2] + mainApp.yPix * drawRow.get(i)[0]
					+ bmpHeight;
			
			if (this.sentenceSelected) {
				mainApp.paintEn.setColor(Color.WHITE);
				mainApp.tempCanvas.drawText(drawString.get(i), 0, moveRectTemp
						- mainApp.rectMoveTopBottom, mainApp.paintEn);
			}else{
				if(main.IsLight){
					mainApp.paintEn.setColor(Color.BLACK);
				}else{
					// Rows of an unselected sentence are black in light mode and the fixed parsed
					// colour otherwise.
					mainApp.paintEn.setColor(Color.parseColor("#b1b1b1"));
				}
				mainApp.tempCanvas.drawText(drawString.get(i), 0, moveRectTemp
						- mainApp.rectMoveTopBottom, mainApp.paintEn);
			}
			canvas.drawBitmap(mainApp.englishtempBmp, drawRow.get(i)[1], wordY - moveRectTemp, null);
			// Clearing after every row keeps the previous row's pixels out of the next copy.
			mainApp.englishtempBmp.eraseColor(Color.TRANSPARENT);
		}
		// Chinese text is skipped until the app reports it as loaded.
		if (mainApp.paintCn.getAlpha() < 0 || !mainApp.alreadyCn){
			return;
		}
		for (int i = 0; i < cnWord.size(); i++) {
			cnWord.get(i).draw(canvas, sentenceSelected,bmpHeight,0,0);
		}
	}

	ArrayList<Rect> rects = new ArrayList<Rect>();
	ArrayList<Rect> rectsSel = new ArrayList<Rect>();

	synchronized private void setDraws() { 
		for (int i = 0; i < drawRow.size(); i++) {
			// Baseline within the row's own band. For example, row 2 with fontHeightEn 30 and
			// rectMove 5 gives 30*3-5 = 85.
			int wordY = (mainApp.fontHeightEn * (drawRow.get(i)[0]+1)) - mainApp.rectMove;
			drawRow.get(i)[2]=wordY;
		}
	}

	public void setOnClickWord(int x, int y) {
		for (int i = 0; i < enWord.size(); i++) {
			enWord.get(i).setOnClickWord(x, y);
		}
	}

	/**
	 * Returns the larger of the English and Chinese next-row values from Word.paraEndY. Chinese
	 * counts only when alreadyCn is set. Both are 0 when the lists are empty.
	 */
	public int paraEndY() {
		int paraEn=0;int paraCn=0;
		if(enWord.size()>0){
			paraEn = enWord.get(enWord.size() - 1).paraEndY();
		}
		if (mainApp.alreadyCn && cnWord.size() > 0)
			paraCn = cnWord.get(cnWord.size() - 1).paraEndY();
		int paraE=(paraEn > paraCn?paraEn:paraCn);
		return  paraE;
	}

	/**
	 * Returns this sentence's id if the tap lands in any rectsSel rectangle, or -1 if it does not.
	 * Words only react when the sentence was already the bookmarked one, so the first tap selects
	 * the sentence and a second tap picks a word.
	 */
	public int setOnClickSentence(int x, int y) {
		int selSentenceId = -1;
		if (inSentenceRect(x, y)) {
			selSentenceId = id;
			if (mainApp.bookmarkSentenceId == selSentenceId && mainApp.bookmarkParaId == paraNum ) {
				setOnClickWord(x, y);
			}
			mainApp.bookmarkSentenceId = selSentenceId;
			mainApp.bookmarkParaId = paraNum;
		}
		return selSentenceId;
	}

	private boolean inSentenceRect(int x, int y) {
		boolean next = false;
		for (int i = 0; i < rectsSel.size(); i++) {
			if (mainApp.inRect(rectsSel.get(i), x, y)) {
				next = true;
				break;
			}
		}
		return next;
	}

	public int getEndX = 0;
	public int getEndY = 0;

	/**
	 * Finds where the sentence visually ends. English ends on even rows and Chinese on the odd row
	 * below, so the two are compared as pairs. With empty enWord, or empty cnWord when alreadyCn
	 * is set, the get calls throw.
	 */
	public void getEndXYinitial() {
		int endXCn = 0;
		int endYCn = 0;
		int endXEn = enWord.get(enWord.size() - 1).getWordXend();
		int endYEn = enWord.get(enWord.size() - 1).getWordR();
		if (mainApp.alreadyCn) {
			endXCn = cnWord.get(cnWord.size() - 1).getWordXend();
			endYCn = cnWord.get(cnWord.size() - 1).getWordR();
		}
		int xTemp = 0;
		int yTemp = 0;
		// English 6 vs Chinese 5 takes English. English 4 vs Chinese 7 takes the Chinese x and row
		// 6. English 4 vs Chinese 5 takes the larger x on row 4.
		if ( (endYEn + 1)  > (endYCn )) {
			xTemp = endXEn;
			yTemp = endYEn;
		} else if ((endYEn + 1) < (endYCn )) {
			xTemp = endXCn;
			yTemp = endYCn - 1;
		} else {
			xTemp = (endXEn > endXCn) ? endXEn : endXCn;
			yTemp = endYEn;
		}

		getEndX = xTemp;
		getEndY = yTemp;
	}

	public int getEndX() {
		return getEndX;
	}

	public int getEndY() {
		return getEndY;
	}

	/**
	 * Syncs sentenceSelected with the app's bookmark. Audio loads and bookmarkWordId resets to -2
	 * only when the bookmarked sentence differs from the one seen on the previous call.
	 */
	public void clearSelSentence() {
		if (id == mainApp.bookmarkSentenceId && paraNum == mainApp.bookmarkParaId) {
			mainApp.bookmarkSentenceR = wordR;
			mainApp.bookmarkSentenceStringEn = en;
			mainApp.bookmarkSentenceStringCn = cn;
			sentenceSelected = true;
			if(mainApp.bookmarkParaId != mainApp.bookmarkParaIdLast
					|| mainApp.bookmarkSentenceId !=mainApp.bookmarkSentenceIdLast){
				mainApp.bookmarkWordId=-2;
				main.musicplay.putMp3DataforSentence(sentencemp3id, mainApp);
			}
			mainApp.bookmarkParaIdLast = mainApp.bookmarkParaId;
			mainApp.bookmarkSentenceIdLast =mainApp.bookmarkSentenceId;
		} else {
			sentenceSelected = false;
		}
	}

	public int getStartWordR() {
		return wordR;
	}

	public String getSentencemp3id() {
		return sentencemp3id;
	}

	public void setSentencemp3id(String sentencemp3id) {
		this.sentencemp3id = sentencemp3id;
	}

}
