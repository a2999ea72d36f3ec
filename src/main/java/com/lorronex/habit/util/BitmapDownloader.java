/*
 * Fetches an image over a URL connection and decodes it to a Bitmap, reading through a
 * FilterInputStream whose skip keeps going until the requested count or the end of the stream. Any
 * exception, from a malformed URL to a network error, is printed and yields null.
 */
package com.lorronex.habit.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class BitmapDownloader {
	public static Bitmap download(String urlString) {
		Bitmap bitmap = null;
		try {
			final URL url = new URL(urlString);

			final URLConnection urlConnection = url.openConnection();
			urlConnection.connect();
			final InputStream inputStream = urlConnection.getInputStream();

			final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			FlushedInputStream flushedInputStream = new FlushedInputStream(inputStream);
			// decodeStream also returns null when the bytes are not a decodable image, so callers
			// must handle null from both this path and the catch.
			bitmap = BitmapFactory.decodeStream(flushedInputStream);

			bufferedInputStream.close();
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	// Keeps skipping until the requested byte count is reached or the stream ends,
	// even when the underlying stream's skip() returns 0.
	private static class FlushedInputStream extends FilterInputStream {
		FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long total = 0;
			while (total < n) {
				long skipped = in.skip(n - total);
				// A zero skip may be a stall rather than the end, so one byte is read to tell the
				// two apart.
				if (skipped == 0L) {
					if (read() < 0) {
						break; // end of stream
					}
					skipped = 1L;
				}

				total += skipped;
			}

			return total;
		}
	}
}
