/*
 * Plays one MP3 per sentence from ebooktempPath, named by mp3id, through a single MediaPlayer
 * built in set, which must run before playforSentence because that method uses mediaPlayer without
 * a null check. putMp3DataforSentence switches the sentence and replays only while nowPlaying is
 * set. The completion listener sends message 17 to the handler and decides, by mode, whether
 * playback chains on. WordDiv reads nowPlaying to choose its paint.
 */
package com.altavel.mwdao.ebook.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ui.ReaderMainViewActivity;

import java.io.File;
import java.io.FileInputStream;

public class MusicPlay {
	public MediaPlayer mediaPlayer = null;
	public boolean autoNext=false;
	public String mp3id="";
	public boolean nowPlaying=false;
	private Handler handler;

	
	private ReaderMainViewActivity main;
	
	 public MusicPlay(ReaderMainViewActivity main){
		 this.main=main;
		 
	 }
	 
	 public void putMp3DataforSentence(String sentenceId,RemwordApp mainApp){
		    this.mp3id=sentenceId;
		    if(mediaPlayer != null && mediaPlayer.isPlaying()){
		    	mediaPlayer.stop();
		    	if(mainApp.mode==0){
		    		autoNext=true;
		    	}
		    }
			// stop() above leaves nowPlaying set, so a running sentence hands over directly to the
			// new one.
			if(nowPlaying){
				playforSentence(mainApp);
			}
		}
	 
	 
	public void set(Handler handler,final RemwordApp mainApp,final ReaderMainViewActivity main){
		this.handler=handler;
		mediaPlayer=new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer arg0) {
				// In mode 0 nowPlaying stays true so the handler can go on to the next sentence.
				if(mainApp.mode==0){
					autoNext=true;
					nowPlaying=true;
				}else {
					autoNext=false;
					nowPlaying=false;
				}
				MusicPlay.this.handler.sendEmptyMessage(17);
					if(!main.nowReading){
						main.listenMode.setPlaying(nowPlaying);
					}

			}
			
		});
		
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				try {
					mediaPlayer.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning false makes MediaPlayer also call the completion listener after an
				// error.
				return false;
			}

			
			
		});
		
		
		
	}

	
	public synchronized boolean playforSentence(RemwordApp mainApp){
		boolean result=false;
        File mp3file = new File(mainApp.ebooktempPath+"/" + mp3id + ".mp3");
		if(!mp3file.exists()){
			Log.e("mp3path", mp3file.getPath() + " is not exist");
		}else{
			// Acts as a toggle: while playing with isclickstop set it stops instead of restarting,
			// and nowPlaying is not changed here.
			if(mediaPlayer.isPlaying() && main.isclickstop){
				mediaPlayer.stop();
				autoNext = false;
			}else{
				try {
					FileInputStream fis = new FileInputStream(mp3file);
					try {
						// reset puts the player back to idle so setDataSource is legal from any
						// state; the stream is closed once setDataSource has returned.
						mediaPlayer.reset();
						mediaPlayer.setDataSource(fis.getFD());
					} finally {
						fis.close();
					}
					mediaPlayer.prepare();
					mediaPlayer.start();
					nowPlaying=true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			result=nowPlaying;
		}
		return result;
	}
	
	
	/**
	 * Clears nowPlaying even when nothing is playing or the player was never built.
	 */
	public void StopPlay(){
		if(mediaPlayer!=null && mediaPlayer.isPlaying()){
			mediaPlayer.stop();
		}
		nowPlaying=false;
	}
}
