package com.altavel.mwdao;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/** A device tells a new listener the call state later, on its looper, not inside listen(). */
@Implements(TelephonyManager.class)
public class Phone extends ShadowTelephonyManager {
	@Override
	protected void initListener(PhoneStateListener l, int events) {
		new Handler(Looper.getMainLooper()).post(() -> super.initListener(l, events));
	}
}
