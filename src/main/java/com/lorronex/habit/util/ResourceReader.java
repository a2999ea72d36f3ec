/*
 * Reads a raw resource as text line by line, ending every line, the last one included, with '\n'.
 */
package com.lorronex.habit.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class ResourceReader {
	public static String readRawResource(Context context, int rawResId) {
		BufferedReader br = null;

		String result = "";

		try {
			br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawResId)));

			StringBuilder text = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				text.append(line).append('\n');
			}
			// result is set only after the whole loop, so an IOException partway through returns
			// the empty string rather than partial text.
			result = text.toString();
		} catch (IOException ignored) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ignored) {
				}
			}
		}

		return result;
	}
}
