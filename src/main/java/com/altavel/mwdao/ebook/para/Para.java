/*
 * Lays out and paints one paragraph, made of sentences and an optional image. The bitmap, the
 * image size fields and the two type fields must be set before initial runs. initial scales the
 * image and floors its height to whole double font rows. It then chains the sentences so each
 * starts where the previous one ended. draw and getParaViewHeight read the flags and sizes that
 * initial leaves behind, and ParaView relies on them for measuring and painting.
 */
package com.altavel.mwdao.ebook.para;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ui.ReaderMainViewActivity;

import java.util.ArrayList;
import java.util.List;

public class Para {
    static int TYPE_NORMAL = 20;
    static int TYPE_IMAGE = 22;
    public int paraNum = 0;
    public int sentenceTotal = 0;
    /**
     * sentence_Type 主要是为了让段落调整排版
     */
    public int sentence_Type = 0;
    //标识图片是否经过了缩放来适应屏幕宽度
    public boolean sentence_Type_Scaled = false;
    /**
     * Set when a narrower image only had its height floored to whole double font rows, so draw
     * must use bmpNew.
     */
    public boolean sentence_Type_Scaled_to_FontHeight = false;
    //段落内一切Bitmap的高
    public int bmpHeight;
    //段落内一切Bitmap的宽
    public int bmpWidth;
    public List<Sentence> sentences = new ArrayList<Sentence>();
    private int paraType;
    private int bmpRows;
    private ReaderMainViewActivity main;
    private RemwordApp mainApp;
    /**
     * Source for every rescale, and what draw paints when no scaled copy was made.
     */
    private Bitmap bmpOldest;//原始图片尺寸
    private Bitmap bmpNew;

    public Para(int paranum, ReaderMainViewActivity main) {
        paraNum = paranum;
        this.main = main;
        mainApp = (RemwordApp) main.getApplication();
    }

    public int getSentenceTotal() {
        sentenceTotal = sentences.size();
        return sentenceTotal;
    }

    public void addSentence(Sentence sentence) {
        sentences.add(sentence);

    }

    /**
     * bmpRows is the image height in English font rows, floored.
     */
    private void setBmpProperty(Bitmap bmp) {
        setBmpHeight(bmp.getHeight());
        setBmpWidth(bmp.getWidth());
        setBmpRows(bmp.getHeight() / mainApp.fontHeightEn);
    }

    public void initial() {
        //pix数== 段落屏幕宽度
        int bmpWidthScale = main.textWidth - mainApp.paraBlankWidth;
        if (paraType == Para.TYPE_NORMAL) {
            //段落图片调整
            int size = sentences.size();
            //段落图片宽度大于段落最大内容宽度 ，进行缩放处理
            if (sentence_Type == mainApp.SENTENCE_IMAGE) {
                if (bmpWidth > bmpWidthScale) {
                    // Scales the width to fit, then floors the height to a multiple of twice
                    // fontHeightEn. For an available width of 300, a 600x500 image and a font
                    // height of 20: the scale is 0.5, giving 250, which floors to 240.
                    float desScale = (float) bmpWidthScale / (float) (bmpOldest.getWidth());
                    int desH = (int) (desScale * bmpOldest.getHeight())
                            / (mainApp.fontHeightEn << 1) * (mainApp.fontHeightEn << 1);

                    bmpNew = mainApp.getScaledBmpHeight(bmpOldest, desH);

                    setBmpProperty(bmpNew);
                    sentence_Type_Scaled = true;
                } else if (bmpWidth < bmpWidthScale) {
                    // No width change. The height is only floored to whole double rows, so 100 at
                    // font height 20 becomes 80. An image exactly as wide as the limit keeps both
                    // flags false.
                    int desH = (bmpOldest.getHeight()) / (mainApp.fontHeightEn << 1) * (mainApp.fontHeightEn << 1);

                    bmpNew = mainApp.getScaledBmpHeight(bmpOldest, desH);

                    setBmpProperty(bmpNew);
                    sentence_Type_Scaled_to_FontHeight = true;
                }

            }
            //断句
            int wordRtemp = 0, sentenceXstart = 0;
            // An image left unscaled sits to the left of the text, so the first sentence starts
            // after it plus two text blanks. A scaled image spans the width, so the text keeps the
            // normal indent and is pushed below the image instead.
            if (sentence_Type == mainApp.SENTENCE_IMAGE && !sentence_Type_Scaled) {
                sentenceXstart = bmpWidth
                        + (mainApp.textBlankWidth << 1) + mainApp.paraBlankWidth;
            } else
                sentenceXstart = mainApp.textBlankWidth
                        + mainApp.paraBlankWidth;
            // Each sentence starts at the row and x where the previous one ended, so the order of
            // sentences is their layout order.
            for (int i = 0; i < size; i++) {
                sentences.get(i).initial(wordRtemp, bmpHeight,
                        sentence_Type_Scaled, sentenceXstart, main);
                sentences.get(i).getEndXYinitial();
                wordRtemp = sentences.get(i).getEndY();
                sentenceXstart = sentences.get(i).getEndX();
            }
        } else if (paraType == Para.TYPE_IMAGE
                && sentence_Type == mainApp.SENTENCE_IMAGE) {
            // An image-only paragraph has no text to place; it is just scaled down when too wide.
            if (bmpWidth > bmpWidthScale) {
                float desScale = (float) bmpWidthScale / (float) (bmpOldest.getWidth());
                int desH = (int) (desScale * bmpOldest.getHeight()) / (mainApp.fontHeightEn << 1) * (mainApp.fontHeightEn << 1);

                bmpNew = mainApp.getScaledBmpHeight(bmpOldest, desH);

                setBmpProperty(bmpNew);
                sentence_Type_Scaled = true;
            }
        }
    }

    public void draw(Canvas canvas) {
        if (main.IsLight)
            canvas.drawColor(Color.parseColor("#EEEEEE"));
        else
            canvas.drawColor(Color.parseColor("#2E2E2E"));
        //段落图片绘制
        if (sentence_Type == mainApp.SENTENCE_IMAGE) {
            // Either flag means initial made bmpNew, so that copy is drawn instead of the
            // original.
            if (sentence_Type_Scaled || sentence_Type_Scaled_to_FontHeight) {
                canvas.drawBitmap(bmpNew, mainApp.textBlankWidth
                        + mainApp.paraBlankWidth, 0, null);
            } else
                canvas.drawBitmap(bmpOldest, mainApp.textBlankWidth
                        + mainApp.paraBlankWidth, 0, null);
        }
        //段落文字绘制
        if (paraType == Para.TYPE_NORMAL && !sentence_Type_Scaled) {
            for (int i = 0; i < sentences.size(); i++) {
                sentences.get(i).draw(canvas, 0);
            }
        } else if (paraType == Para.TYPE_NORMAL && sentence_Type_Scaled) {
            for (int i = 0; i < sentences.size(); i++) {
                sentences.get(i).draw(canvas, bmpHeight);
            }
        }

    }

    /**
     * Returns 0 when there are no sentences.
     */
    public int getParaRowText() {
        int wordR = 0;
        if (sentences.size() > 0) {
            wordR = sentences.get(sentences.size() - 1).paraEndY();
        }
        return wordR;
    }

    public int getParaViewHeight(int yPix) {

        int one = 0;
        if (sentence_Type == mainApp.SENTENCE_IMAGE)
            one = getBmpHeight();
        int textAniFontHeight = mainApp.fontHeightEn + yPix;

        int two = 0;
        if (sentences.size() > 0) {
            // Counts the last sentence's end row plus two, times the row pitch: end row 3, font
            // height 20 and yPix 5 give 5 × 25 = 125.
            two = (sentences.get(sentences.size() - 1).getEndY() + 2) *
                    textAniFontHeight;
        }

        int viewHeight = 0;
        // An image beside the text shares the same rows, so the taller part wins.
        if (one > two)
            viewHeight = one;
        else
            viewHeight = two;

        // A scaled image sits above the text, so the two heights add up.
        if (sentence_Type_Scaled)
            viewHeight = one + two;
        return viewHeight;
    }

    /**
     * 设置段落选中句子
     */
    public int setOnClickSentence(int x, int y) {
        // Stops at the first sentence that returns an id above -1. An empty paragraph returns -1.
        int selSentenceId = -1;
        for (int i = 0; i < sentences.size(); i++) {
            selSentenceId = sentences.get(i).setOnClickSentence(x, y);
            if (selSentenceId > -1)
                break;
        }
        return selSentenceId;
    }

    public int getParaType() {
        return paraType;
    }

    public void setParaType(int paraType) {
        this.paraType = paraType;
    }

    public int getBmpRows() {
        return bmpRows;
    }

    public void setBmpRows(int bmpRows) {
        this.bmpRows = bmpRows;
    }

    public int getSentence_Type() {
        return sentence_Type;
    }

    public void setSentence_Type(int sentenceType) {
        sentence_Type = sentenceType;
    }

    public int getBmpWidth() {
        return bmpWidth;
    }

    public void setBmpWidth(int bmpWidth) {
        this.bmpWidth = bmpWidth;
    }

    public int getBmpHeight() {
        return bmpHeight;
    }

    public void setBmpHeight(int bmpHeight) {
        this.bmpHeight = bmpHeight;
    }

    public void setBmp(Bitmap bmp) {
        bmpOldest = Bitmap.createBitmap(bmp);
    }

    public void clearSelSentence() {
        for (int i = 0; i < sentences.size(); i++)
            sentences.get(i).clearSelSentence();
    }

    /**
     * Nulls each field after recycling, so a second call does nothing.
     */
    public void recycleBmp() {
        if (bmpNew != null) {
            bmpNew.recycle();
            bmpNew = null;
        }
        if (bmpOldest != null) {
            bmpOldest.recycle();
            bmpOldest = null;
        }
    }
}
