/*
 * Exchanges BSON request and reply documents with a server over one TCP socket. sendMsg writes a
 * request through OutputMessage, records it in seadmsg, then blocks in ReadMessage for the reply.
 * A broken connection or failed read is retried once by reconnecting and resending the recorded
 * request. A "Database is not..." reply makes it send initdata's registration message and then
 * repeat the request. Callers never see an exception: failures come back as a document with ok =
 * -1 and an error string from the app's resources.
 */
package com.altavel.mwdao.database;

import android.util.Log;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class SocketClient {

	private Socket client;
	/**
	 * Counts "Database is not" recoveries; nothing in this class resets it, so each client makes
	 * at most three.
	 */
	private int StartNum = 0;

	private byte[] seadmsg = null;
	/**
	 * Keeps the pending request while initdata's own sendMsg overwrites seadmsg.
	 */
	private byte[] seadmsgbak = null;
	/**
	 * Guard so that a failed read triggers at most one nested resend.
	 */
	private int initnum = 0;

	private RemwordApp mainApp;
	Integer lock = 0;

	public SocketClient(RemwordApp app) {
		mainApp = app;
		initSocket();
	}

	private void initSocket() {
		try {
			// Blocks until the app reports connectivity; any connect exception is swallowed,
			// leaving client null or unchanged.
			RepeatConn();
			client = new Socket(mainApp.hostip, mainApp.port);
			client.setTcpNoDelay(true);
			client.setKeepAlive(true);
		} catch (Exception e) {
		}
	}

	public void initdata(String sstr) {
		// Registration message with opt 1. The identifier falls back from IMEI to MAC to device id
		// to a fixed placeholder, and type records which one was used; the reply is discarded.
		BasicBSONObject bobj = new BasicBSONObject();
		bobj.append("opt", 1);
		bobj.append("user_name", sstr);
		bobj.append("path", mainApp.path);
		bobj.append("channel", mainApp.CHANELID);
		bobj.append("spec", mainApp.REMWORDSPEC);
		bobj.append("ver", mainApp.CURVERSION);
		if (mainApp.PhoneImei != null) {
			bobj.append("imei", mainApp.PhoneImei);
			bobj.append("type", "android");
		} else if (mainApp.PhoneMac != null) {
			bobj.append("imei", mainApp.PhoneMac);
			bobj.append("type", "android_pad");
		} else if (mainApp.DeveceId != null) {
			bobj.append("imei", mainApp.DeveceId);
			bobj.append("type", "android_devece");
		} else {
			bobj.append("imei", "000000000000000");
			bobj.append("type", "android_no");
		}
		sendMsg(BSON.encode(bobj));
	}

	public synchronized BasicBSONObject sendMsg(byte[] smsg) {
		BasicBSONObject bobj = null;
		if (smsg != null) {
			this.OutputMessage(smsg);
			this.seadmsg = smsg;
			bobj = this.ReadMessage();
		}
		return bobj;
	}

	/**
	 * A request sent through here alone is not kept for a resend: its caller reads the replies
	 * itself, so only a request that sendMsg keeps is sent again.
	 */
	public synchronized void OutputMessage(byte[] smsg) {
		this.seadmsg = null;
		try {
			if (client == null || !client.isConnected()) {
				initSocket();
			}
			if (!client.isOutputShutdown()) {
				OutputStream os = client.getOutputStream();
				// Each request is framed as the four ASCII bytes "BSON" followed by the encoded
				// document.
				String strbson = "BSON";
				os.write(strbson.getBytes());
				os.write(smsg);
				os.flush();
			}
		} catch (Exception ee) {
			try {
				if (client != null) {
					client.close();
				}
			} catch (Exception e) {

			}
			// With client null, the next ReadMessage reconnects and resends seadmsg.
			client = null;
		}
	}

	public synchronized BasicBSONObject ReadMessage() {
		BasicBSONObject bobj = null;
		try {
			if (client == null || !client.isConnected()) {
				initSocket();
				// Copied because OutputMessage clears the field; it is put back after the write.
				byte[] request = this.seadmsg;
				if (request == null) {
					throw new IOException("no request to resend on the new connection");
				}
				this.OutputMessage(request);
				this.seadmsg = request;
			}
			if (!client.isInputShutdown()) {
				byte[] res = new byte[4];
				InputStream is = client.getInputStream();
				int got = 0;
				while (got < 4) {
					int n = is.read(res, got, 4 - got);
					if (n <= 0) {
						throw new IOException("stream closed while reading length");
					}
					got += n;
				}
				// The reply starts with the document's own 4-byte length, which counts those
				// bytes; e.g. len 20 leaves 16 more to read.
				int len = this.getLength(res);
				if (len > 0) {
					if (len < 4) {
						throw new IOException("invalid message length: " + len);
					}
					ByteArrayOutputStream received = new ByteArrayOutputStream();
					// the length prefix is part of the BSON document
					received.write(res, 0, 4);
					int iLenTotal = len - 4;
					byte[] chunk = new byte[Math.min(iLenTotal, 8192)];
					while (iLenTotal > 0) {
						int iLen = is.read(chunk, 0, Math.min(chunk.length, iLenTotal));
						if (iLen <= 0) {
							break;
						}
						received.write(chunk, 0, iLen);
						iLenTotal = iLenTotal - iLen;
					}

					byte[] n_byte = received.toByteArray();
					bobj = (BasicBSONObject) BSON.decode(n_byte);

					int result = bobj.getInt("ok");
					if (this.StartNum < 3 && result == -1
							&& bobj.getString("error").startsWith("Database is not")) {
						this.StartNum += 1;
						// initdata goes through sendMsg, which overwrites seadmsg, so the original
						// request is kept here first.
						this.seadmsgbak = this.seadmsg;
						initdata("ini");
						if (this.seadmsgbak != null) {
							bobj = this.sendMsg(this.seadmsgbak);
						}
					}
				}
			}
		} catch (Exception ee) {
			Log.e("socketcilent", ee.toString());
			try {
				if (client != null) {
					client.close();
					client = null;
				}
			} catch (Exception e) {

			}
			// One resend of the saved request is tried and its reply is returned; with no saved
			// request, or a failure during that resend, the caller gets systemerror1.
			if (initnum < 1 && this.seadmsg != null) {
				initnum++;
				bobj = this.sendMsg(this.seadmsg);
				// Reset after the resend so the next request again gets one retry.
				initnum = 0;
			} else {
				initnum = 0;
				bobj = new BasicBSONObject();
				bobj.append("ok", -1);
				bobj.append("error", mainApp.getString(R.string.systemerror1));
			}
		}
		// Reached when the input side is shut down or the length prefix is zero or negative.
		if (bobj == null) {
			bobj = new BasicBSONObject();
			bobj.append("ok", -1);
			bobj.append("error", mainApp.getString(R.string.systemerror13));
		}
		return bobj;
	}

	public boolean closeSocket() {
		boolean sistrue = false;
		try {
			if (client != null) {
				client.close();
				sistrue = client.isClosed();
				client = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sistrue;
	}

	public boolean clientIsNull() {
		boolean sistrue = false;
		if (client == null) {
			sistrue = true;
		}
		return sistrue;
	}

	public boolean isconnected() {
		boolean isconnected = false;
		if (client != null) {
			isconnected = client.isConnected();
		}
		return isconnected;
	}

	// little-endian 32-bit length
	private int getLength(byte[] res) {
		// Each low byte is shifted to the top and back down unsigned, dropping sign extension;
		// e.g. bytes 0x14, 0x01, 0, 0 give 20 + 256 = 276.
		int targets = (res[0] << 24) >>> 24 | (res[1] << 24) >>> 16 | (res[2] << 24) >>> 8
				| (res[3] << 24);
		return targets;
	}

	private void RepeatConn() {
		boolean isconn = mainApp.BaseCheckConnect();
		if (isconn == false) {
			mainApp.CheckConnect(false);
			while (isconn == false) {
				// wait releases this object's monitor during each 500 ms pause, so other
				// synchronized calls on this client can run while it polls.
				synchronized (this) {
					try {
						wait(500);
					} catch (Exception e) {

					}
				}
				isconn = mainApp.BaseCheckConnect();
			}
		}
	}
}
