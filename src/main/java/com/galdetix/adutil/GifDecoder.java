/*
 * Decodes a whole GIF up front into a list of bitmaps, so frames can then be fetched by index in
 * any order. read drains the stream into a byte array and hands it to Glide's StandardGifDecoder.
 * It then steps the decoder through every frame and keeps each bitmap. getFrameCount and getFrame
 * read that list, while getLoopCount and getDelay ask the decoder. read must come before the
 * getters, and frames is never cleared, so a second read appends its frames after the first GIF's.
 */
package com.galdetix.adutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * The frames of a GIF banner for playGif. Decoding is handed on to Glide's gif decoder; every
 * frame is decoded once in read, so getFrame can return any of them.
 */
public class GifDecoder {
	/**
	 * obtain creates a new bitmap or array on every call and the release methods keep nothing, so
	 * no buffer is reused between frames and each kept frame stays its own bitmap.
	 */
	private final StandardGifDecoder decoder = new StandardGifDecoder(new com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider() {
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}

		public void release(Bitmap bitmap) {
		}

		public byte[] obtainByteArray(int size) {
			return new byte[size];
		}

		public void release(byte[] bytes) {
		}

		public int[] obtainIntArray(int size) {
			return new int[size];
		}

		public void release(int[] array) {
		}
	});
	private final List<Bitmap> frames = new ArrayList<Bitmap>();

	/** Returns the decoder's status, 0 when the GIF was read. */
	public int read(InputStream is) {
		int status;
		try {
			status = decoder.read(readAll(is));
		} catch (IOException e) {
			// A stream that fails while being read returns the open-error status with no frames
			// added.
			return com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OPEN_ERROR;
		}
		// Frames are taken whatever the status. advance comes first because the decoder starts
		// before frame 0, so 3 frames mean 3 advances, filling indexes 0 to 2.
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			decoder.advance();
			frames.add(decoder.getNextFrame());
		}
		return status;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public int getFrameCount() {
		return frames.size();
	}

	/** 0 repeats forever. */
	public int getLoopCount() {
		return decoder.getLoopCount();
	}

	public Bitmap getFrame(int n) {
		return frames.get(n);
	}

	/** The frame's delay in ms. */
	public int getDelay(int n) {
		return decoder.getDelay(n);
	}
}
