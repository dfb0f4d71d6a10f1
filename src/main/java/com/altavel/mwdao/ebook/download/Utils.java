/*
 * Static helpers for talking to the book server and for the byte transforms that traffic needs. A
 * request runs requestServer then rpc: the user data is encrypted with a fixed IV, hex-encoded
 * into the URL path, the optional body is deflated unless raw, and the reply bytes come back.
 * convertToJson then unpacks the reply by decrypting with an IV prefix and length header,
 * inflating, and parsing JSON. The Cipher and MessageDigest are cached in static fields shared by
 * every caller, and most failures surface as null results.
 */
package com.altavel.mwdao.ebook.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.altavel.mwdao.ebook.getdata.Base64;
import com.altavel.mwdao.ui.ReaderMainViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Utils {
	/**
	 * Base URL that both requestServer overloads prepend to the function name.
	 */
	public static String serverAddress = "https://s1.example/";
	private static String key = "";
	/**
	 * Created on first use and then reused; each method calls init on it before use, so no mode or
	 * IV carries over between calls.
	 */
	private static Cipher cipher;
	private static MessageDigest algorithm;
	/**
	 * Connect and read timeouts in milliseconds, applied to every connection opened by rpc.
	 */
	private static int conntimeout = 40000;
	private static int readtimeout = 40000;

	/**
	 * Digests the default-charset bytes and returns them as lowercase hex via convertByteToString;
	 * returns null if the digest algorithm cannot be obtained.
	 */
	public static String Md5(String data) {
		String ret = null;
		try {
			if (algorithm == null) {
				algorithm = MessageDigest.getInstance("");
			}
			algorithm.reset();
			algorithm.update(data.getBytes());
			ret = convertByteToString(algorithm.digest());
		} catch (NoSuchAlgorithmException nsae) {
		}
		return ret;
	}

	/**
	 * Flips every bit of every byte, for example 0x41 becomes 0xBE. Applying it twice restores the
	 * input, which is why Encode and Decode are inverses.
	 */
	public static byte[] convert(byte[] data) {
		if (data == null) {
			return null;
		} else {
			byte[] t = new byte[data.length];
			for (int i = 0; i < data.length; i++) {
				t[i] = (byte) ~data[i];
			}
			return t;
		}
	}

	/**
	 * Expects the first 16 bytes to be the IV and the rest to be whole 16-byte cipher blocks. The
	 * plaintext starts with a 4-byte little-endian length, and only that many payload bytes after
	 * it are returned. A short input, a negative length, or a length past the decrypted data
	 * throws, and the catch turns that into null.
	 */
	public static byte[] decrypt(byte[] data) {
		byte[] ret = null;
		try {
			if (cipher == null) {
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
			}
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
			byte[] initVector = new byte[16];
			System.arraycopy(data, 0, initVector, 0, 16);
			IvParameterSpec ivspec = new IvParameterSpec(initVector);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);
			byte[] decrypted = cipher.doFinal(data, 16, data.length - 16);
			int len = getLength(decrypted);
			if (len > Integer.MAX_VALUE) {
				return null;
			} else {
				ret = new byte[len];
			}
			System.arraycopy(decrypted, 4, ret, 0, len);
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * The single-argument URLEncoder uses the platform charset; the space becomes "+" and each
	 * colon "%3A".
	 */
	public static String getCurrentTimeUrlString() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return URLEncoder.encode(formatter.format(new Date(System.currentTimeMillis())));
	}

	public static String getCurrentTimeString() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date(System.currentTimeMillis()));
	}

	public static String EncryptWord(String word, Context ctx) {
		return Base64.encode(encrypt(key, word.getBytes()));
	}

	/**
	 * trim strips the zero bytes that encrypt appended as padding, because trim removes every char
	 * at or below U+0020, including NUL.
	 */
	public static String DecryptWord(String ciphertext, Context ctx) {
		return new String(decrypt(key, Base64.decode(ciphertext)))
				.trim();
	}

	/**
	 * Uses the fixed IV and expects no IV prefix or length header. If the data is not a multiple
	 * of 16 bytes, doFinal throws under NoPadding and null is returned.
	 */
	public static byte[] decrypt(String key, byte[] data) {
		byte[] ret = null;
		try {
			if (cipher == null) {
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
			}
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
			IvParameterSpec ivspec = new IvParameterSpec("IV_PLACEHOLDER16".getBytes());
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);
			ret = cipher.doFinal(data);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Zero-pads to the smallest multiple of 16 that is greater than the data length, so at least
	 * one zero byte is always added. For example, 5 bytes become 16 and 16 bytes become 32.
	 * NoPadding would reject anything else.
	 */
	public static byte[] encrypt(String key, byte[] data) {
		byte[] ret = null;
		try {
			byte[] raw = new byte[data.length + 16];
			System.arraycopy(data, 0, raw, 0, data.length);
			if (cipher == null) {
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
			}
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
			IvParameterSpec ivspec = new IvParameterSpec("IV_PLACEHOLDER16".getBytes());
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
			ret = cipher.doFinal(raw, 0, (raw.length / 16) * 16);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Reads a little-endian 32-bit int from the first four bytes. ">>> 8" moves byte 2 into bits
	 * 16–23 without sign extension. For example, 0x10,0x00,0x00,0x00 gives 16.
	 */
	static int getLength(byte[] res) {
		int targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示按位或
				| ((res[2] << 24) >>> 8) | (res[3] << 24);
		return targets;
	}

	/**
	 * Used by requestServer to encrypt the user data that goes into the URL.
	 */
	public static byte[] encrypt(byte[] data) {
		return encrypt("", data);
	}

	/**
	 * Emits two lowercase hex chars per byte, high nibble first: 0x30 maps 0–9 to '0'–'9' and 0x57
	 * maps 10–15 to 'a'–'f'. For example, 0xAF becomes "af". Null input gives "".
	 */
	public static String convertByteToString(byte[] srcBytes) {
		if (srcBytes == null) {
			return "";
		} else {
			StringBuffer sb = new StringBuffer();
			int t = 0;
			for (byte b : srcBytes) {
				t = (b >> 4) & 0xF;
				if (t >= 10) {
					t = t + 0x57;
				} else {
					t = t + 0x30;
				}
				sb.append((char) t);
				t = b & 0xF;
				if (t >= 10) {
					t = t + 0x57;
				} else {
					t = t + 0x30;
				}
				sb.append((char) t);
			}
			return sb.toString();
		}
	}

	/**
	 * zlib-deflates at maximum compression, draining 1 KB at a time until the stream is finished;
	 * the output is what decompress expects.
	 */
	public static byte[] compress(byte[] data) {
		byte[] output = null;
		Deflater compressor = new Deflater();
		compressor.setLevel(Deflater.BEST_COMPRESSION);
		compressor.setInput(data);
		compressor.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[1024];
		while (!compressor.finished()) {
			int i = compressor.deflate(buf);
			bos.write(buf, 0, i);
		}
		compressor.end();
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		output = bos.toByteArray();
		return output;
	}

	/**
	 * Returns null for null or empty input, or for any inflate error.
	 */
	public static byte[] decompress(byte[] data) {
		byte[] output = null;
		if ((data == null) || (data.length == 0)) {
			return output;
		}
		Inflater decompresser = new Inflater();
		decompresser.setInput(data);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[1024];
		try {
			while (!decompresser.finished()) {
				int i = decompresser.inflate(buf);
				// If the inflater wants more input but nothing is left, the stream was truncated;
				// throwing here stops the loop from spinning forever.
				if (i == 0 && decompresser.needsInput()) {
					throw new DataFormatException("truncated stream");
				}
				bos.write(buf, 0, i);
			}
			bos.close();
			output = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		decompresser.end();
		return output;
	}

	public static String Encode(String str) {
		byte[] bResult = str.getBytes();
		bResult = convert(bResult);
		return (Base64.encode(bResult));
	}

	public static String Decode(String str) {
		byte[] bResult = Base64.decode(str);
		bResult = convert(bResult);
		return (new String(bResult));
	}

	/**
	 * Rounds dip × density half-up; for example, 3 dip at density 1.5 gives 4.5 + 0.5, which is 5
	 * px.
	 */
	public static int GetPX(Context ctx, int dip) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		int I = (int) (dip * scale + 0.5f);
		return I;
	}

	/**
	 * commit writes synchronously, so both keys are on disk when this returns.
	 */
	public static void SaveUserInfo(Context ctx, String username, String password) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("remword_username", username);
		editor.putString("remword_password", password);
		editor.commit();
	}

	// RPC 调用
	public static byte[] rpc(Context ctx, String url, byte[] postData) {
		return rpc(ctx, url, postData, false);
	}

	/**
	 * Uses ReaderMainViewActivity.mProxy when it is set. A POST is made only when postData is
	 * non-null; otherwise the default GET is used. Any exception is swallowed and gives null, and
	 * the connection is always disconnected in finally.
	 */
	public static byte[] rpc(Context ctx, String url, byte[] postData, boolean isRaw) {

		byte[] buff = null;
		HttpURLConnection u = null;
		try {
			URL o = new URL(url);
			Log.e("RPC_URL", o.toString());
			
			if(ReaderMainViewActivity.mProxy != null)
				u = (HttpURLConnection) o.openConnection(ReaderMainViewActivity.mProxy);
			else
				u = (HttpURLConnection) o.openConnection();
			
			u.setConnectTimeout(conntimeout); // 链接
			u.setReadTimeout(readtimeout); // 读取

			if (postData != null) {
				u.setUseCaches(false);
				u.setDoOutput(true);
				u.setRequestMethod("POST");
				u.setRequestProperty("Connection", "Keep-Alive");
				u.setRequestProperty("Content-Type", "application/form-data");

				OutputStream out = u.getOutputStream();
				if (isRaw) {
					out.write(postData);
				} else {
					out.write(compress(postData));
				}
				out.flush();
				out.close();
			}
			InputStream is = u.getInputStream();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			is.close();
			buff = outStream.toByteArray();
			// An empty body is mapped to null, so callers need only one null check for failure.
			if (buff.length <= 0) {
				buff = null;
			}
		} catch (Exception e) {
		} finally {
			if (u != null) u.disconnect();
		}
		return buff;
	}

	// 请求服务器
	public static byte[] requestServer(Context ctx, String funcname, String userdata, byte[] postData) {
		// For example, 5 bytes of user data encrypt to 16 bytes, which adds a 32-char hex segment
		// to the path.
		String url = serverAddress + funcname + "/";
		url = url + convertByteToString(encrypt(userdata.getBytes())) + "/";
		return rpc(ctx, url, postData);
	}

	public static byte[] requestServer(Context ctx, String funcname, String userdata, byte[] postData,
			boolean isRaw) {
		String url = serverAddress + funcname + "/";
		url = url + convertByteToString(encrypt(userdata.getBytes())) + "/";
		return rpc(ctx, url, postData, isRaw);
	}

	// 普通的invoke
	public static JSONObject invokeRemoteMethod(Context ctx, String funcname, String userdata, byte[] postData) {
		JSONObject ret = null;
		byte[] data = requestServer(ctx, funcname, userdata, postData);
		if (data != null) {
			ret = convertToJson(data);
		}
		return ret;
	}

	// 原始数据的invoke
	public static JSONObject invokeRemoteMethod(Context ctx, String funcname, String userdata, byte[] postData,
			boolean isRaw) {
		JSONObject ret = null;
		byte[] data = requestServer(ctx, funcname, userdata, postData, isRaw);
		if (data != null) {
			ret = convertToJson(data);
		}
		return ret;
	}

	// 不用传递数据的invoke
	public static JSONObject invokeRemoteMethod(Context ctx, String funcname, String userdata) {
		return invokeRemoteMethod(ctx, funcname, userdata, null);
	}

	// 原始数据的 invoke
	public static JSONObject invokeRemoteMethod(Context ctx, String funcname, String userdata, boolean isRaw) {
		return invokeRemoteMethod(ctx, funcname, userdata, null, isRaw);
	}

	/**
	 * Reverses the reply packaging: it decrypts using the IV prefix and length header, inflates,
	 * decodes with the default charset, and parses. A null from either step leads to an exception
	 * that the catch turns into null.
	 */
	public static synchronized JSONObject convertToJson(byte[] data) {
		JSONObject ret = null;
		try {
			if (data != null) {
				ret = new JSONObject(new String(Utils.decompress(Utils.decrypt(data))));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

}
