package com.altavel.mwdao;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView renders nothing and never finishes a page; this does what a browser
 * would: once a page is loaded it reports the end of the load to the clients that the code set.
 */
@Implements(WebView.class)
public class Browser extends ShadowWebView {
	@RealObject
	WebView view;

	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		loaded(url);
	}

	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
			String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		loaded(baseUrl);
	}

	private void loaded(final String url) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (getWebViewClient() != null)
					getWebViewClient().onPageStarted(view, url, null);
				if (getWebChromeClient() != null)
					getWebChromeClient().onProgressChanged(view, 100);
				if (getWebViewClient() != null)
					getWebViewClient().onPageFinished(view, url);
			}
		});
	}
}
