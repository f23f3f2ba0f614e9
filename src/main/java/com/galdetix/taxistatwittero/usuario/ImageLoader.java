/*
 * Sets the placeholder at once, then downloads and decodes the image on an AsyncTask and swaps it
 * in on the main thread. Nothing is cached, so each call starts a new download.
 */
package com.galdetix.taxistatwittero.usuario;

import java.io.InputStream;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

/**
 * Muestra la imagen de espera y descarga la de la URL fuera del hilo principal; la de espera se
 * queda si la descarga falla.
 */
public class ImageLoader {

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, int loader, final ImageView imageView) {
		imageView.setImageResource(loader);
		// A null or empty URL stops after the placeholder, so no task is started.
		if (url == null || url.equals("")) {
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream is = new URL(url).openStream();
					try {
						// decodeStream returns null for data that is not an image, and
						// onPostExecute treats that like a failed download.
						return BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
				} catch (Exception e) {
					Log.e("ImageLoader", "No se pudo descargar " + url + ": " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
