package com.altavel.mwdao.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * The single AbsMediaPlayer, over android.media.MediaPlayer. The MediaPlayer is made again on
 * first use after release() or destroy(). While playing, onProgressUpdate is sent each second in
 * whole seconds; start, pause and errors go to the PlayInterface (PlayerView itself reports the
 * end of playback).
 */
public class DefMediaPlayer extends AbsMediaPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener {

	private static DefMediaPlayer sInstance = null;

	private MediaPlayer mPlayer = null;
	private OnBufferingUpdateListener bufferingListener;
	private OnCompletionListener completionListener;
	private OnPreparedListener preparedListener;
	private OnProgressUpdateListener progressListener;
	private OnErrorListener errorListener;
	private OnInfoListener infoListener;
	private PlayInterface playInterface;
	private boolean prepared = false;

	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable progress = new Runnable() {
		public void run() {
			if (progressListener != null) {
				progressListener.onProgressUpdate(DefMediaPlayer.this, getCurrentPosition() / 1000,
						getDuration() / 1000);
			}
			handler.postDelayed(this, 1000);
		}
	};

	private DefMediaPlayer() {
	}

	public static synchronized DefMediaPlayer getInstance() {
		if (sInstance == null) {
			sInstance = new DefMediaPlayer();
		}
		return sInstance;
	}

	private MediaPlayer player() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnBufferingUpdateListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnInfoListener(this);
		}
		return mPlayer;
	}

	@Override
	public void setDataSource(String path) throws Exception {
		player().setDataSource(path);
	}

	@Override
	public void setDataSource(FileDescriptor fd) throws Exception {
		player().setDataSource(fd);
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		bufferingListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	@Override
	public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
		progressListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		infoListener = listener;
	}

	@Override
	public void setOnPlayInterface(PlayInterface playinterface) {
		playInterface = playinterface;
	}

	/**
	 * Blocks until prepared, then reports onPrepared. A source that cannot be read throws an
	 * unchecked exception to the caller.
	 */
	@Override
	public void prepare() {
		prepared = false;
		try {
			player().prepare();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		onPrepared(mPlayer);
	}

	@Override
	public void prepareAsync() {
		prepared = false;
		player().prepareAsync();
	}

	@Override
	public void setAudioStreamType(int streamtype) {
		player().setAudioStreamType(streamtype);
	}

	@Override
	public void setLooping(boolean looping) {
		player().setLooping(looping);
	}

	@Override
	public boolean isLooping() {
		return player().isLooping();
	}

	@Override
	public void start() {
		player().start();
		handler.removeCallbacks(progress);
		handler.post(progress);
		if (playInterface != null) {
			playInterface.PlayStart();
		}
	}

	@Override
	public void stop() {
		handler.removeCallbacks(progress);
		player().stop();
	}

	/**
	 * Only a playing player is paused; otherwise nothing happens.
	 */
	@Override
	public void pause() {
		if (isPlaying()) {
			handler.removeCallbacks(progress);
			mPlayer.pause();
			if (playInterface != null) {
				playInterface.PlatPause();
			}
		}
	}

	@Override
	public void destroy() {
		release();
	}

	@Override
	public int getCurrentPosition() {
		return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mPlayer == null ? 0 : mPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	@Override
	public void seekTo(int msec) {
		player().seekTo(msec);
	}

	@Override
	public void reset() {
		handler.removeCallbacks(progress);
		player().reset();
	}

	@Override
	public void release() {
		handler.removeCallbacks(progress);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (bufferingListener != null) {
			bufferingListener.onBufferingUpdate(this, percent);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		handler.removeCallbacks(progress);
		if (completionListener != null) {
			completionListener.onCompletion(this);
		}
	}

	/**
	 * MediaPlayer may also post its own prepared event after a blocking prepare; each preparation
	 * is reported once.
	 */
	public void onPrepared(MediaPlayer mp) {
		synchronized (this) {
			if (prepared) {
				return;
			}
			prepared = true;
		}
		if (preparedListener != null) {
			preparedListener.onPrepared(this);
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		handler.removeCallbacks(progress);
		if (playInterface != null) {
			playInterface.PlayError();
		}
		return errorListener != null && errorListener.onError(this, what, extra);
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return infoListener != null && infoListener.onInfo(this, what, extra);
	}
}
