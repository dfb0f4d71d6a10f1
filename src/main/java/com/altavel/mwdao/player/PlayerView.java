/*
 * Plays an audio URL through an AbsMediaPlayer, choosing between a locally cached file and a
 * network stream. playUrl rewrites loopback addresses with detectPort and percent-encodes the
 * path. It then either toggles pause and start when the same URL is already loaded, or submits a
 * PlayerThread to a single-thread executor, so loads run one at a time, in order, off the caller's
 * thread. The loader resets the player, obtains one with this object as every listener, picks a
 * data source and calls prepare; onPrepared then starts playback. Url, encodeUrl, playUrl,
 * fileStream, online and isPause are shared between the calling thread and the loader thread.
 */
package com.altavel.mwdao.player;

import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.reminterface.OnPlayCompletedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MP3在线播放封装类
 *
 */
public class PlayerView implements AbsMediaPlayer.OnBufferingUpdateListener, AbsMediaPlayer.OnCompletionListener, AbsMediaPlayer.OnPreparedListener, AbsMediaPlayer.OnProgressUpdateListener, AbsMediaPlayer.OnErrorListener, AbsMediaPlayer.OnInfoListener {

    /**
     * Supplies hostip, port, audioPath, getMd5, getBNData, getLinkProtectUrl and mainLog.
     */
    RemwordApp mainApp;
    AbsMediaPlayer mMediaPlayer;
    String TAG = PlayerView.class.getCanonicalName();
    OnUpdateUIListener updateUIListener;
    /**
     * Set by pause and onCompletion, and cleared by start and just before prepare.
     */
    boolean isPause;
    public boolean position;
    /**
     * Path-encoded form of Url; it is the data source only for the network fallback.
     */
    String encodeUrl = "";
    /**
     * Latest requested URL after detectPort; each PlayerThread copies it when the thread is
     * constructed.
     */
    String Url = "";
    /**
     * URL of the last load. playUrl compares against it to decide between toggling and reloading.
     */
    String playUrl = "";
    /**
     * Open stream whose file descriptor feeds the player; it must stay open while playing and is
     * closed by closeFileStream.
     */
    FileInputStream fileStream;
    /**
     * A single worker thread, so a second request queues behind the first instead of racing it.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    AbsMediaPlayer.PlayInterface playInterface;
    OnPlayCompletedListener completedListener;
    /**
     * Cache file name, computed from the URL by mainApp.getMd5.
     */
    String md5 = "";
    /**
     * True only for a non-host URL with no cache file (streamed); passed to LoadDate and UpdateUI.
     */
    boolean online = false;
    /**
     * Gates completedListener, both on normal completion and on load failure.
     */
    boolean autoplay = false;
    /**
     * Read by repeatAToB when each segment ends, to decide whether to loop again.
     */
    public boolean repeat = false;

    public PlayerView(RemwordApp app) {
        mainApp = app;
    }

    /**
     * The flag is passed straight to getMediaPlayer. playInterface is attached only if it is
     * already set, so setPlayInterface must come before the load it should affect.
     */
    protected void createMediaPlayer(boolean hardwareAccelerated) {
        mMediaPlayer = AbsMediaPlayer.getMediaPlayer(hardwareAccelerated);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnProgressUpdateListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        if (playInterface != null) {
            mMediaPlayer.setOnPlayInterface(playInterface);
        }
    }

    public void start() {
        if (mMediaPlayer != null) {
            isPause = false;
            mMediaPlayer.start();
        }
    }

    public void pause() {
        // isPlaying returns false for a null player, so this branch runs only when a player
        // exists.
        if (mMediaPlayer != null || isPlaying()) {
            isPause = true;
            mMediaPlayer.pause();
        }
    }

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
    }

    /**
     * The autoplay value sticks, and later one-argument calls reuse it.
     */
    public void playUrl(String mediaUrl, boolean b) {
        autoplay = b;
        playUrl(mediaUrl);
    }

    /**
     * Synchronized so concurrent callers update Url, encodeUrl and the toggle decision one at a
     * time. An empty or null URL is ignored.
     */
    public synchronized void playUrl(String mediaUrl) {
        if (!TextUtils.isEmpty(mediaUrl)) {
            String s = detectPort(mediaUrl);
            Url = s;
            encodeUrl = encode(s);// 地址编码
            // Same address as the last load: a first call pauses, a second resumes, and nothing is
            // reloaded.
            if (!TextUtils.isEmpty(playUrl) && playUrl.equals(s)) {
                if (isPlaying()) {
                    pause();
                } else {
                    start();
                }
            } else {
                // The thread is used only as a Runnable; its field initializers snapshot Url and
                // encodeUrl here, on the calling thread.
                PlayerThread playerThread = new PlayerThread();
                loadExecutor.execute(playerThread);
            }

        }
    }

    //重设
    public void resetMediaPlayer() {
        // Resets the player and closes any cached-file stream, then records Url as loaded so a
        // repeat request for it toggles instead of reloading.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
        closeFileStream();
        playUrl = Url;
    }

    /**
     * Close errors are printed and ignored; nulling the field makes a second call do nothing.
     */
    private void closeFileStream() {
        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileStream = null;
        }
    }


    /**
     * 判定端口
     */
    public String detectPort(String url) {

        if (url.startsWith("http://127.0.0.1")) {
            if (!url.startsWith("http://127.0.0.1:" + mainApp.port + "/")) {
                url = url.replaceAll("http://127.0.0.1/", "http://" + mainApp.hostip + ":" + mainApp.port + "/");
            } else {
                url = url.replaceAll("http://127.0.0.1:8089/", "http://" + mainApp.hostip + ":" + mainApp.port + "/");
            }
        }

        return url;
    }

    /**
     * 地址编码处理
     */
    public String encode(String url) {
        Uri uri = Uri.parse(url);
        String tempStr = url;
        List<String> strList = uri.getPathSegments();
        StringBuilder path = new StringBuilder();
        for (String str : strList) {
            path.append('/').append(Uri.encode(str));
        }
        String rawPath = uri.getPath();
        if (rawPath != null) {
            // Keeps a trailing slash, which the segment list drops.
            if (rawPath.endsWith("/")) {
                path.append('/');
            }
            // A URL without a path is returned unchanged.
            tempStr = uri.buildUpon().encodedPath(path.toString()).build().toString();
        }

        return tempStr;
    }

    @Override
    public void onProgressUpdate(AbsMediaPlayer mp, int time, int length) {
        // The tag carries the position and the message the length, both as passed by the player.
        Log.e("positionTime = " + time, "durationTime=" + length);
        if (updateUIListener != null) {
            updateUIListener.UpdateUI(online, time, length);
        }
    }

    @Override
    public void onPrepared(AbsMediaPlayer mp) {
        // Playback begins as soon as the player reports it is ready, so the PlayerThread's prepare
        // call is what triggers start.
        mp.start();
    }

    @Override
    public void onCompletion(AbsMediaPlayer mp) {
        // Rewinds to zero and marks the track paused, so a later start replays from the beginning.
        isPause = true;
        mMediaPlayer.seekTo(0);
        if (playInterface != null) {
            playInterface.PlayEnd();
        }
        // The next-item callback fires only in autoplay mode.
        if (completedListener != null && autoplay) {
            completedListener.OnCompleted();
        }
    }

    @Override
    public void onBufferingUpdate(AbsMediaPlayer mp, int percent) {
        if (updateUIListener != null) {
            updateUIListener.BufferingUpdate(mp, percent);
        }
    }


    /**
     * Seeks to startPos, plays, and arms a timer for endPos minus startPos milliseconds. For
     * example, 5000 and 12000 give a 7000 ms timer. When the timer ends with repeat still true,
     * the method calls itself and seeks back. With repeat false, playback simply carries on past
     * endPos.
     */
    public void repeatAToB(final int startPos, final int endPos) throws Exception {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(startPos);
            mMediaPlayer.start();
            CountDownTimer cntr_aCounter = new CountDownTimer(endPos - startPos, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (repeat) {
                        try {
                            repeatAToB(startPos, endPos);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            };

            cntr_aCounter.start();
        }
    }


    public String getUrlMp3Data(String url, int write) {
        String path = "";
        if (!TextUtils.isEmpty(url)) {

            String strTemp = url.replaceAll("http://" + mainApp.hostip + ":8089/altavel/", "");
            if (strTemp.endsWith("/")) {
                strTemp = strTemp.substring(0, strTemp.length() - 1);
            }
            String[] sArray = strTemp.split("/");
            String id = sArray[0];
            String md5 = sArray[1];
            path = mainApp.audioPath + "/" + md5;
            File file = new File(path);
            // A missing or empty cache file is requested through getBNData with the write flag.
            // Any "ok" other than 1 yields "", which callers treat as "not available".
            if (!file.exists() || file.length() == 0) {
                org.bson.BasicBSONObject bData = mainApp.getBNData(426, new String[]{"id", "md5", "path"}, new String[]{id, md5, path}, new String[]{"write"}, new int[]{write});
                int ok = bData.getInt("ok");
                if (ok != 1) {
                    path = "";
                }
            }


        }

        return path;
    }

    /**
     * True if a non-empty cache file named by getMd5 of the URL exists. Otherwise, for host URLs
     * under ":8089/altavel/", true if getUrlMp3Data (write 0) returns a path.
     */
    public boolean exists(String url) {
        boolean ok = false;
        String tempUrl = detectPort(url);
        String tempMd5 = mainApp.getMd5(tempUrl);
        String strFilePath = mainApp.audioPath + "/" + tempMd5;
        File f = new File(strFilePath);
        if (!f.exists() || f.length() == 0) {
            if (tempUrl.startsWith("http://" + mainApp.hostip) && tempUrl.startsWith("http://" + mainApp.hostip + ":8089/altavel/")) {
                String strTemp = getUrlMp3Data(tempUrl, 0);
                if (!TextUtils.isEmpty(strTemp)) {
                    ok = true;
                }
            }
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * Runs one load on the executor thread. The order matters: reset and close the old stream
     * first, then obtain the player, pick a source, and prepare.
     */
    class PlayerThread extends Thread {

        // Values taken when the request is made, so a later request cannot change this load.
        final String Url = PlayerView.this.Url;
        /**
         * Not final, because the network branch may replace it with mainApp.getLinkProtectUrl's
         * result.
         */
        String encodeUrl = PlayerView.this.encodeUrl;

        @Override
        public void run() {
            try {
                resetMediaPlayer();
                playUrl = Url;
                createMediaPlayer(true);
                md5 = mainApp.getMd5(Url);
                String strFilePath = mainApp.audioPath + "/" + md5;
                File f = new File(strFilePath);
                // Host URLs never look at f directly. Those under ":8089/altavel/" use
                // getUrlMp3Data with write 1 and play the returned file; if it returns "", or for
                // any other host path, the URL is streamed directly.
                if (Url.startsWith("http://" + mainApp.hostip)) {
                    online = false;
                    if (updateUIListener != null) {
                        updateUIListener.LoadDate(online);
                    }

                    if (Url.startsWith("http://" + mainApp.hostip + ":8089/altavel/")) {
                        String strTemp = getUrlMp3Data(Url, 1);
                        if (!TextUtils.isEmpty(strTemp)) {
                            // The stream stays open while the player reads it and is closed at
                            // the next reset or destroy.
                            FileInputStream fs = new FileInputStream(strTemp);
                            fileStream = fs;
                            mMediaPlayer.setDataSource(fs.getFD());
                        } else {
                            //可以播放,不缓存
                            mMediaPlayer.setDataSource(Url);
                        }
                    } else {
                        //可以播放,不缓存
                        mMediaPlayer.setDataSource(Url);
                    }
                } else if (f.exists() && f.length() != 0) {
                    online = false;
                    if (updateUIListener != null) {
                        updateUIListener.LoadDate(online);
                    }
                    FileInputStream fs = new FileInputStream(f);
                    fileStream = fs;
                    mMediaPlayer.setDataSource(fs.getFD());
                } else {
                    // No cache file: stream the encoded URL. For one specific host it is first
                    // passed through getLinkProtectUrl.
                    online = true;
                    if (updateUIListener != null) {
                        updateUIListener.LoadDate(online);
                    }

                    Uri uri = Uri.parse(encodeUrl);
                    // A URL with no host makes getHost() return null, and the resulting exception
                    // lands in the catch below.
                    if (uri.getHost().equals("b10.kekenet.com")) {
                        encodeUrl = mainApp.getLinkProtectUrl(encodeUrl);
                    }

                    //可以播放,不缓存
                    mMediaPlayer.setDataSource(encodeUrl);
                }
                isPause = false;
                // isPause is cleared first, and onPrepared starts playback once the player reports
                // ready.
                mMediaPlayer.prepare();
            } catch (java.lang.Exception e) {
                pause();
                if (playInterface != null) {
                    playInterface.PlayError();
                }
                if (completedListener != null && autoplay) {
                    completedListener.OnCompleted();
                }
            }
        }

    }

    /**
     * LoadDate is called once per load, before the source is set; UpdateUI and BufferingUpdate
     * forward player progress and buffering.
     */
    public interface OnUpdateUIListener {
        void LoadDate(boolean online);


        void UpdateUI(boolean onlie, int time, int length);

        void BufferingUpdate(AbsMediaPlayer mp, int percent);
    }

    /**
     * Reaches the player only at the next createMediaPlayer, that is, the next new-URL load.
     */
    public void setPlayInterface(AbsMediaPlayer.PlayInterface playInterface) {
        this.playInterface = playInterface;
    }

    public void setOnUpdateUIListener(OnUpdateUIListener updateUIListener) {
        this.updateUIListener = updateUIListener;
    }

    /**
     * Does nothing until a load has created a player.
     */
    public void seekTo(int seekTo) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(seekTo);
        }
    }

    public void setOnPlayCompletedListener(OnPlayCompletedListener completedListener) {
        this.completedListener = completedListener;
    }

    /**
     * Logs what and extra through mainLog at level 5 and returns false.
     */
    @Override
    public boolean onInfo(AbsMediaPlayer mp, int what, int extra) {
        mainApp.mainLog(5, TAG, what + "---onError---" + extra);
        return false;
    }

    @Override
    public boolean onError(AbsMediaPlayer mp, int what, int extra) {
        // Logs what and extra the same way, but returns true.
        mainApp.mainLog(5, TAG, what + "---onError---" + extra);

        return true;
    }

    /**
     * After shutdown the executor rejects new tasks, so a later playUrl with a new URL throws
     * RejectedExecutionException; only toggling an already loaded URL still works.
     */
    public void destroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.destroy();
        }
        closeFileStream();
        loadExecutor.shutdown();
    }
}
