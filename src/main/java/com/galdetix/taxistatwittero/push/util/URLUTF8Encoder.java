/*
 * Form-encodes a string as UTF-8, turning a space into "+" and "á" into "%C3%A1". Java always
 * supports UTF-8, so the catch cannot be reached.
 */
package com.galdetix.taxistatwittero.push.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUTF8Encoder {

	public static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
