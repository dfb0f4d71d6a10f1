/*
 * Loads Drawables off the calling thread and returns them through ImageCallBack on the thread that
 * built the object. Two loaders check a shared HashMap of SoftReferences first. One is keyed by an
 * id and fetches images over SocketClient; the other is keyed by a file path and reads local
 * images. loadImageNoCache reads files and skips the map. On a live cache hit, the callback is
 * posted and the reference returned. Otherwise the work goes to the executor and the method
 * returns null; the callback later receives a reference whose referent is null if loading failed.
 */
package com.altavel.mwdao.tools;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class LoadImageAysnc {
	private BlockingQueue<Runnable> queue = null;
	private ThreadPoolExecutor executor = null;
	private RemwordApp mApp = null;
	/**
	 * Plain HashMap, written from the pool thread and read from callers; this class locks on it
	 * for each get and put, and a shared pcache sees these writes.
	 */
	public HashMap<String, SoftReference<Drawable>> cache = null;

	/**
	 * Created on the constructing thread and bound to its Looper, so that thread must have one.
	 * Every callback runs there.
	 */
	private Handler handler = new Handler();

	public LoadImageAysnc(RemwordApp app) {
		mApp = app;
		queue = new LinkedBlockingQueue<Runnable>();
		// With an unbounded queue, a ThreadPoolExecutor never grows past its core size. Tasks
		// therefore run one at a time on a single thread, in the order they were submitted.
		executor = new ThreadPoolExecutor(1, 5, 180L, TimeUnit.SECONDS, queue);
		cache = new HashMap<String, SoftReference<Drawable>>();
	}

	public LoadImageAysnc(RemwordApp app, HashMap<String, SoftReference<Drawable>> pcache) {
		mApp = app;
		queue = new LinkedBlockingQueue<Runnable>();
		executor = new ThreadPoolExecutor(1, 5, 180L, TimeUnit.SECONDS, queue);
		// Sharing pcache lets several loaders see each other's images. The map is used as given,
		// not copied.
		cache = pcache;
	}

	/**
	 * Returns a live cached reference or null. Null means the result will arrive only through
	 * imageCallBack.
	 */
	public SoftReference<Drawable> loadImage(final String name, final String id, final String url, final String md5,
			final ImageCallBack imageCallBack) {

		SoftReference<Drawable> cachedById;
		synchronized (cache) {
			cachedById = cache.get(id);
		}
		// A reference whose Drawable has been collected counts as a miss, and the image is fetched
		// again.
		if (cachedById != null) {
			SoftReference<Drawable> softReference = cachedById;
			if (softReference.get() != null) {
				final SoftReference<Drawable> reference = softReference;

				// Posted rather than called directly, so even on a hit the callback runs later, on
				// the handler's thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						imageCallBack.imageLoaded(id, reference);
					}
				});

				return softReference;
			}

		}

		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Waits 150 ms before each network fetch. With the single worker thread, this
					// spaces out successive requests.
					Thread.sleep(150);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				final SoftReference<Drawable> drawable = getBitmapfromUrl(name, url, md5);
				// Only real images are cached, so a failed fetch is retried on the next call. The
				// callback still runs with the empty reference.
				if (drawable.get() != null) {
					synchronized (cache) {
						cache.put(id, drawable);
					}
				}

				handler.post(new Runnable() {

					@Override
					public void run() {
						imageCallBack.imageLoaded(id, drawable);
					}
				});
			}
		});

		return null;
	}

	/**
	 * Same flow as the id variant, but pname is both the cache key and the file path, and the
	 * image comes from local storage.
	 */
	public SoftReference<Drawable> loadImage(final String pname, final ImageCallBack pimageCallBack) {
		SoftReference<Drawable> cachedByName;
		synchronized (cache) {
			cachedByName = cache.get(pname);
		}
		if (cachedByName != null) {
			SoftReference<Drawable> softReference = cachedByName;
			if (softReference.get() != null) {
				final SoftReference<Drawable> reference = softReference;

				handler.post(new Runnable() {

					@Override
					public void run() {
						pimageCallBack.imageLoaded(pname, reference);
					}
				});

				return softReference;
			}
		}

		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Calls the one-argument loadImage, not this method, so there is no recursion.
				final SoftReference<Drawable> drawable = loadImage(pname);
				if (drawable.get() != null) {
					synchronized (cache) {
						cache.put(pname, drawable);
					}

				}

				handler.post(new Runnable() {

					@Override
					public void run() {
						pimageCallBack.imageLoaded(pname, drawable);
					}
				});
			}
		});

		return null;
	}

	/**
	 * Reads the file again every time and never touches cache, so repeated calls repeat the disk
	 * work.
	 */
	public void loadImageNoCache(final String name, final ImageCallBack imageCallBack) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				final SoftReference<Drawable> drawable = loadImage(name);

				handler.post(new Runnable() {

					@Override
					public void run() {
						imageCallBack.imageLoaded(name, drawable);
					}
				});
			}
		});
	}

	public interface ImageCallBack {
		public void imageLoaded(String id, SoftReference<Drawable> imageDrawable);
	}

	/**
	 * A missing file gives a reference to null and never returns null itself. An unreadable file
	 * leaves fis null and also gives a reference to null.
	 */
	public SoftReference<Drawable> loadImage(String name) {
		File f = new File(name);
		SoftReference<Drawable> soft = null;
		if (f.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Drawable d = null;
			if (fis != null) {
				// Data that createFromStream cannot decode gives a null Drawable, and so also a
				// reference to null.
				d = Drawable.createFromStream(fis, "src");
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			soft = new SoftReference<Drawable>(d);
		}else {
			soft = new SoftReference<Drawable>(null);
		}
		return soft;
	}

	public SoftReference<Drawable> getBitmapfromUrl(String name, String url, String md5) {
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		// The request has the fields opt 408, url and md5.
		basicBSONObject.append("opt", 408);
		basicBSONObject.append("url", url);
		basicBSONObject.append("md5", md5);
		SocketClient client = new SocketClient(mApp);
		// One request and one reply per call. The socket is closed before the reply is decoded.
		client.OutputMessage(BSON.encode(basicBSONObject));
		BasicBSONObject object3 = client.ReadMessage();
		client.closeSocket();
		SoftReference<Drawable> drawable = null;
		// Every path returns a non-null SoftReference, which the loader threads rely on when they
		// call drawable.get().
		if (object3==null) {
			drawable= new SoftReference<Drawable>(null);
		}else{
			byte[] data = null;
			if (object3.containsField("ok")) {
				// The image bytes are taken only when the reply has ok equal to 1. A missing ok or
				// any other value gives an empty reference.
				if (object3.getInt("ok") == 1) {
					data = (byte[]) object3.get("data");
				}
			}
			if (data != null) {
				InputStream in = new ByteArrayInputStream(data);
				// Decodes the bytes into a bitmap held by a BitmapDrawable.
				BitmapDrawable bd = new BitmapDrawable(in);
				drawable = new SoftReference<Drawable>(bd);

				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				drawable = new SoftReference<Drawable>(null);
			}

		}
		return drawable;
	}

}
