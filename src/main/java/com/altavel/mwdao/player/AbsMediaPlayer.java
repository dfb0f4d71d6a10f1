/*
 * Defines the abstract player contract that PlayerView drives. It covers setting a data source by
 * path or file descriptor, preparing, transport controls, position queries and release. It also
 * declares the callback interfaces a player reports back through. Callers get an instance from
 * getMediaPlayer, which returns DefMediaPlayer.getInstance() for either value of its flag.
 */
package com.altavel.mwdao.player;

import android.util.Log;

import java.io.FileDescriptor;

/**
 * Subclasses supply the real playback; this class adds only the listener types and the static
 * factory.
 */
public abstract class AbsMediaPlayer {

    private static final String LOGTAG = "AbsMediaPlayer";

    public abstract void setDataSource(String path) throws Exception;

    public abstract void setDataSource(FileDescriptor fd) throws Exception;

    public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    public abstract void setOnCompletionListener(OnCompletionListener listener);

    public abstract void setOnPreparedListener(OnPreparedListener listener);

    public abstract void setOnProgressUpdateListener(OnProgressUpdateListener listener);

    public abstract void setOnErrorListener(OnErrorListener listener);

    public abstract void setOnInfoListener(OnInfoListener listener);

    public abstract void prepare();

    public abstract void prepareAsync();

    public abstract void setAudioStreamType(int streamtype);

    public abstract void setLooping(boolean looping);

    public abstract boolean isLooping();

    public abstract void start();

    public abstract void stop();

    public abstract void pause();

    public abstract void destroy();

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract boolean isPlaying();

    public abstract void seekTo(int msec);

    public abstract void reset();

    public abstract void release();

    /**
     * PlayerView implements this interface and the five listener interfaces after it, and
     * registers itself with each setter above.
     */
    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(AbsMediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(AbsMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(AbsMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(AbsMediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(AbsMediaPlayer mp);
    }

    public interface OnProgressUpdateListener {
        void onProgressUpdate(AbsMediaPlayer mp, int posSeconds,
                              int durationSeconds);
    }

    /**
     * Coarse playback events. PlayerView calls PlayEnd from onCompletion and PlayError when a load
     * fails; the player receives the object through setOnPlayInterface.
     */
    public interface PlayInterface {
        void PlayStart();

        void PlatPause();

        void PlayEnd();

        void PlayError();
    }

    public abstract void setOnPlayInterface(PlayInterface playinterface);

    /**
     * Logs the choice, then hands back whatever DefMediaPlayer.getInstance() returns.
     */
    protected static AbsMediaPlayer getDefMediaPlayer() {
        Log.d(LOGTAG, "using DefMediaPlayer");
        return DefMediaPlayer.getInstance();
    }

    /**
     * The hardwareAccelerated flag does not affect the result; both true and false lead to
     * getDefMediaPlayer.
     */
    public static AbsMediaPlayer getMediaPlayer(boolean hardwareAccelerated) {
        return getDefMediaPlayer();
    }
}
