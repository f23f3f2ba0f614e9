/*
 * Reads a GET response whole into memory and decodes it as UTF-8. The connect and read waits each
 * give up after 15 seconds with an IOException.
 */
package com.galdetix.taxistatwittero.general.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET de una URL que ya trae su query; devuelve el cuerpo como texto, sin espacios al borde.
 */
public class DownloadUrlString {

	public static String downloadUrl(String myurl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
		conn.setReadTimeout(15000);
		conn.setConnectTimeout(15000);
		conn.setRequestMethod("GET");
		InputStream is = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// trim drops surrounding whitespace, such as a trailing newline after the body.
			return out.toString("UTF-8").trim();
		} finally {
			// Being in finally, the close and disconnect also run when a read fails part way.
			is.close();
			conn.disconnect();
		}
	}
}
