/*
 * Hashes a file with MD5 by streaming it through MessageDigest in 8 KB reads, renders the 16-byte
 * digest as 32 lowercase hex characters, and compares that result against an expected sum.
 */
package com.fendavan.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums of files, as lowercase hex.
 */
public class Md5sum {

	private static final String TAG = "Md5sum";

	/**
	 * Returns null when the file cannot be read.
	 */
	public static String calculateMD5(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0) {
					digest.update(buf, 0, len);
				}
			} finally {
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Each byte becomes two digits with its sign dropped, so -1 prints as ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception: ", e);
		} catch (IOException e) {
			Log.e(TAG, "Exception: ", e);
		}
		return null;
	}

	public static boolean checkMD5(String md5, File file) {
		String calculated = calculateMD5(file);
		// A read failure yields null and so false; case is ignored, so an uppercase expected sum
		// still matches.
		return calculated != null && calculated.equalsIgnoreCase(md5);
	}
}
