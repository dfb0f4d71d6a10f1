package com.altavel.mwdao.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;

import com.altavel.mwdao.R;

import java.io.InputStream;
import java.net.URL;

/**
 * android.text.Html for notes that hold audio: fromHtml turns each <audio src="X"> into an image
 * "altavel_aduioX" shown with the audio icon, which toHtml writes back as <img src="altavel_aduioX">
 * (NotesEditor turns that into <audio> again). Other images are read from their URL or path.
 */
public class Html {

	private static final String AUDIO = "altavel_aduio";

	public static Spanned fromHtml(String html, final Context ctx) {
		String text = html.replaceAll("<audio[^>]*?\\ssrc=\"([^\"]*)\"[^>]*>(\\s*</audio>)?", "<img src=\"" + AUDIO + "$1\">");
		return android.text.Html.fromHtml(text, new android.text.Html.ImageGetter() {

			public Drawable getDrawable(String source) {
				Drawable d;
				if (source.startsWith(AUDIO)) {
					d = ctx.getResources().getDrawable(R.drawable.rf_flie_audio);
				} else {
					try {
						InputStream in = new URL(source).openStream();
						d = Drawable.createFromStream(in, source);
						in.close();
					} catch (Exception e) {
						d = Drawable.createFromPath(source);
					}
				}
				if (d != null) {
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				}
				return d;
			}
		}, null);
	}

	/**
	 * Each audio image ends its line, so NotesEditor's greedy "altavel_aduio(.*)" pattern matches
	 * one image at a time.
	 */
	public static String toHtml(Spanned text) {
		return android.text.Html.toHtml(text).replaceAll("(<img src=\"" + AUDIO + "[^\"]*\">)", "$1\n");
	}
}
