/*
 * Extracts every entry of the zip at zipFile into the location folder, one entry at a time from a
 * ZipInputStream. An IOException is logged, not thrown, and files written before it stay on disk.
 */
package com.fendavan.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a zip file into a folder, creating the folder and its sub-folders as the entries need.
 */
public class PWCompressionManager {

	private static final String TAG = "PWCompressionManager";

	private final String zipFile;
	private final String location;

	public PWCompressionManager(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() {
		File target = new File(location);
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(new FileInputStream(zipFile));
			byte[] buf = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Needed for file entries whose folder has no directory entry of its own, or whose
				// folder entry appears later in the archive.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				int len;
				// read returns -1 at the end of the current entry, so this loop copies exactly one
				// entry.
				while ((len = zin.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Unzip failed: " + zipFile, e);
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException e) {
					Log.e(TAG, "Exception: ", e);
				}
			}
		}
	}
}
