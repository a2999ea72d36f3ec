package com.lorronex.habit.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class BitmapFileSaver {

	/**
	 * Writes the bitmap as a JPEG at quality 100 under a random UUID name in app-private storage;
	 * the file is closed, and a failed compression or close is reported as FileNotFoundException.
	 */
	public static File saveToFile(Context context, Bitmap bitmap) throws FileNotFoundException {
		File f = new File(context.getFilesDir(), buildFileName(JPG));
		FileOutputStream fos = new FileOutputStream(f);

		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
				throw new FileNotFoundException("Failed compress of " + f);
			}
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				throw new FileNotFoundException("Failed close of " + f);
			}
		}
		return f;
	}

	private static final int RAW = 0;
	private static final int JPG = 1;
	private static final int PNG = 2;
	private static final int BMP = 3;

	/**
	 * Appends the extension for the given format constant; any other value yields the bare UUID.
	 */
	private static String buildFileName(int format) {
		StringBuilder sb = new StringBuilder();
		sb.append(UUID.randomUUID().toString());

		switch (format) {
			case JPG:
				sb.append(".jpg");
				break;

			case PNG:
				sb.append(".png");
				break;

			case BMP:
				sb.append(".bmp");
				break;

			case RAW:
				sb.append(".raw");
				break;
		}

		return sb.toString();
	}
}
